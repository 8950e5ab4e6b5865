/*
 * Lets the user describe a task by link, type, count and reward, shows a preview of the linked
 * object, and submits the task to the server. The spinner position is turned into a server type
 * string by taskType. That string drives both the preview request in getInfo and the default
 * reward from getDefaultPrice. Leaving the link field or changing the type fetches a preview. Send
 * posts the task through createTask and stays hidden until a reply arrives; on success the new
 * balance goes to the activity's user data and to the parent VkGainFragment, whose openByType and
 * openByLink call setData to preselect a type and link.
 */
package org.ixrevan.android.Fragments.gain;

import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.ixrevan.android.MainActivity;
import org.ixrevan.android.MyApplication;
import org.ixrevan.android.R;
import org.ixrevan.android.commons.InputFilterMinMax;
import org.json.JSONObject;

public class VkGainByLinkFragment extends Fragment implements View.OnClickListener {
    private MainActivity activity;
    /**
     * Taken from the application singleton when the fragment is constructed; supplies the auth
     * token and sends every request.
     */
    private MyApplication application = MyApplication.getInstance();

    private EditText link;
    private EditText count;
    private EditText price;
    private TextView errorMessage;
    private TextView successMessage;
    private Spinner type;
    private Button send;
    private TextView taskInfoText;
    private TextView taskInfoLikes;
    private RelativeLayout taskInfoWrap;
    private ScrollView scrollWrap;
    private ImageView taskInfoIcon;

    /**
     * Cached type string, reread from the spinner position before each request; it starts as
     * "like", which matches position 0.
     */
    private String currentTaskType = "like";

    /**
     * Set in onCreateView by casting the parent, so this page must be hosted by VkGainFragment;
     * createTask uses it to update the header balance.
     */
    private VkGainFragment parentFragment;

    public static final String TAG = "VkGainByLinkFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vk_gain, container, false);

        // Kept for hiding the keyboard and for reading and writing the user data.
        activity = (MainActivity) getActivity();

        errorMessage = v.findViewById(R.id.errorMessage);
        // Tapping either message clears and hides it through onClick.
        errorMessage.setOnClickListener(this);

        successMessage = v.findViewById(R.id.successMessage);
        successMessage.setOnClickListener(this);

        parentFragment = (VkGainFragment) getParentFragment();

        scrollWrap = v.findViewById(R.id.scrollWrap);

        taskInfoWrap = v.findViewById(R.id.task_info);
        taskInfoIcon = v.findViewById(R.id.icon);
        taskInfoText = v.findViewById(R.id.task_text);
        taskInfoLikes = v.findViewById(R.id.task_likes);

        link = v.findViewById(R.id.link);
        // The preview is requested whenever the field loses focus, even when it is empty, unlike
        // the spinner listener, which skips an empty link.
        link.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    currentTaskType = taskType(type.getSelectedItemPosition());
                    getInfo(currentTaskType, link.getText().toString());
                }
            }
        });
        count = v.findViewById(R.id.count);
        // Count is bounded to 1–999 and reward to 1–51; the bounds are passed to the filter as
        // strings.
        count.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "999")});
        price = v.findViewById(R.id.price);
        price.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "51")});

        send = v.findViewById(R.id.send);
        send.setOnClickListener(this);

        type = v.findViewById(R.id.type);
        // The label order must match the cases in taskType, position 0 through 4.
        String[] items = new String[]{"Мне нравится","Рассказать друзьям","Добавлять в друзья","Вступать в сообщества","Комментарии" };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item,items);
        type.setAdapter(adapter);

        // Changing the type drops the old preview and refetches it only when a link is present. It
        // also overwrites any typed reward with that type's default.
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                currentTaskType = taskType(i);
                taskInfoWrap.setVisibility(View.GONE);
                taskInfoText.setText("");
                taskInfoLikes.setText("");
                if (!link.getText().toString().isEmpty()) {
                    getInfo(currentTaskType, link.getText().toString());
                }
                price.setText(getDefaultPrice(currentTaskType));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                taskInfoWrap.setVisibility(View.GONE);
                taskInfoText.setText("");
                taskInfoLikes.setText("");
            }
        });

        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send:
                MainActivity.hideSoftKeyboard(activity);

                // Hiding send blocks a second submit while this one is pending; every reply and
                // error path in createTask shows it again.
                send.setVisibility(View.GONE);
                this.currentTaskType = taskType(type.getSelectedItemPosition());

                Log.d(TAG, "type.getSelectedItemPosition(): " + type.getSelectedItemPosition());
                Log.d(TAG, "currentTaskType: " + this.currentTaskType);
                Log.d(TAG, "link.getText().toString(): " + link.getText().toString());

                // The field text is sent as typed, so an empty count or reward goes out as an
                // empty string.
                createTask(this.currentTaskType, price.getText().toString(), count.getText().toString(), link.getText().toString());
                break;
            case R.id.errorMessage:
                errorMessage.setText("");
                errorMessage.setVisibility(View.GONE);
                break;
            case R.id.successMessage:
                successMessage.setText("");
                successMessage.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Maps the form to the server's field names: price becomes reward, the count becomes all_count
     * and the link becomes object. Unlike getInfo, it includes the token.
     */
    private void createTask(String type, String price, String all_count, String object) {
        final Map<String, String> params = new HashMap<>();
        params.put("token", application.getToken());
        params.put("type", type);
        params.put("reward", price);
        params.put("all_count", all_count);
        params.put("object", object);

        application.doSendRequest("/api/mobile/v2/tasks/add", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "response: " + response);
                try {
                    // A malformed reply or a missing key is shown as an error and brings send back.
                    JSONObject obj = new JSONObject(response);
                    boolean is_error = obj.getBoolean("is_error");
                    String message = obj.getString("message");

                    if (!is_error) {
                        JSONObject objData = obj.getJSONObject("data");

                        String balance = objData.getString("balance");

                        // The same balance string is written to the user data and to the parent
                        // header so both show the new value.
                        activity.getUserData().setBalance(balance);
                        parentFragment.setBalance(balance);

                        errorMessage.setVisibility(View.GONE);
                        successMessage.setText(message);
                        successMessage.setVisibility(View.VISIBLE);
                        MainActivity.hideSoftKeyboard(activity);

                        link.setText("");
                        count.setText("");
                        // Qualified with the class name because the price parameter hides the
                        // field; the reward is cleared here rather than reset to its default.
                        VkGainByLinkFragment.this.price.setText("");
                        taskInfoWrap.setVisibility(View.GONE);
                        taskInfoText.setText("");
                        taskInfoLikes.setText("");
                    } else {
                        errorMessage.setText(message);
                        errorMessage.setVisibility(View.VISIBLE);
                        MainActivity.hideSoftKeyboard(activity);
                    }
                    // Send returns in both the success and the error branch.
                    send.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    errorMessage.setText(R.string.parse_error_msg);
                    errorMessage.setVisibility(View.VISIBLE);
                    send.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the form is left filled so the user can resend.
                errorMessage.setText(R.string.network_error_msg);
                errorMessage.setVisibility(View.VISIBLE);
                send.setVisibility(View.VISIBLE);
            }
        }, params, "");
    }

    /**
     * Requests a preview of the object at url for the given type, without a token. On success it
     * fills the preview only when data.status is present and true; otherwise the preview stays as
     * it was.
     */
    private void getInfo(String type, String url) {
        final Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("url", url);

        application.doSendRequest("/api/mobile/v2/tasks/getinfo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "response: " + response);
                try {
                    JSONObject obj = new JSONObject(response);
                    boolean is_error = obj.getBoolean("is_error");
                    String message = obj.getString("message");

                    if (!is_error) {
                        JSONObject objData = obj.getJSONObject("data");

                        if (objData.has("status") && objData.getBoolean("status")) {
                            String photo_75 = objData.getString("photo_75");
                            // Picasso loads the image in the background and sets it on the icon
                            // when it arrives.
                            Picasso
                                    .with(application)
                                    .load(photo_75)
                                    .into(taskInfoIcon);

                            String text = objData.getString("text");
                            String likes = objData.getString("likes");

                            taskInfoWrap.setVisibility(View.VISIBLE);
                            taskInfoText.setText(text);
                            taskInfoLikes.setText(likes);
                        }
                    } else {
                        // A server-side error hides the preview and scrolls to the message so the
                        // user sees why the link was rejected.
                        errorMessage.setText(message);
                        errorMessage.setVisibility(View.VISIBLE);

                        taskInfoWrap.setVisibility(View.GONE);
                        taskInfoText.setText("");
                        taskInfoLikes.setText("");

                        MainActivity.hideSoftKeyboard(activity);
                        // Posted so the scroll runs after the next layout pass, when errorMessage
                        // has its position as a visible view.
                        scrollWrap.post(new Runnable() {
                            public void run() {
                                scrollWrap.scrollTo(0, errorMessage.getTop());
                            }
                        });
                    }
                    send.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Unlike createTask, this path does not touch send.
                    errorMessage.setText(R.string.parse_error_msg);
                    errorMessage.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, params, "");
    }

    /**
     * Like and comment default to "1" and every other type to "2". The empty string taskType gives
     * for an unknown position also falls to "2".
     */
    private String getDefaultPrice(String type) {
        switch (type) {
            case "like":
                return Integer.toString(1);
            case "comment":
                return Integer.toString(1);
            default:
                return Integer.toString(2);
        }
    }

    /**
     * Used by openByType. The type is stored directly so it is current at once, without waiting
     * for the spinner listener.
     */
    public void setData(int position) {
        errorMessage.setText("");
        errorMessage.setVisibility(View.GONE);

        type.setSelection(position);
        this.currentTaskType = taskType(position);
    }

    /**
     * Used by openByLink. The link is set before the selection so that the preview request at the
     * end uses the new text.
     */
    public void setData(int position, String link) {
        errorMessage.setText("");
        errorMessage.setVisibility(View.GONE);

        this.link.setText(link);
        type.setSelection(position);
        this.currentTaskType = taskType(position);
        getInfo(this.currentTaskType, this.link.getText().toString());
    }

    // Maps a spinner position to the task type sent to the server
    private String taskType(int position) {
        // Positions outside 0–4, such as -1 when nothing is selected, leave the empty string.
        String result = "";
        switch(position) {
            case 0:
                result = "like";
                break;
            case 1:
                result = "repost";
                break;
            case 2:
                result = "friend";
                break;
            case 3:
                result = "group";
                break;
            case 4:
                result = "comment";
                break;
        }
        return result;
    }
}
