/*
 * Offers shortcut buttons that switch the parent VkGainFragment to its by-link page with a task
 * type preselected. Comments, likes, groups and reposts only pick a type, calling openByType with
 * positions 4, 0, 3 and 1, which must match the spinner order in VkGainByLinkFragment. The avatar
 * button first asks the server for the user's avatar path and then opens a like task (position 0)
 * on it. The friends button opens a friend task (position 2) on the profile path held in the
 * activity's user data.
 */
package org.ixrevan.android.Fragments.gain;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.ixrevan.android.MainActivity;
import org.ixrevan.android.MyApplication;
import org.ixrevan.android.R;
import org.json.JSONObject;

public class VkGainFastFragment extends Fragment implements View.OnClickListener {
    private MainActivity activity;
    private MyApplication application = MyApplication.getInstance();

    private Button bLikes;
    private Button bAvatar;
    private Button bFriends;
    private Button bComments;
    private Button bGroup;
    private Button bReposts;

    /**
     * Set in onCreateView by casting the parent, so this page must be hosted by VkGainFragment.
     */
    private VkGainFragment parentFragment;

    public static final String TAG = "VkGainFastFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vk_gain_fast,container,false);

        activity = (MainActivity) getActivity();

        // Friends and avatar route through this fragment's onClick; the other four buttons have
        // their own listeners.
        bFriends = v.findViewById(R.id.friends);
        bFriends.setOnClickListener(this);
        bAvatar = v.findViewById(R.id.avatar);
        bAvatar.setOnClickListener(this);

        parentFragment = (VkGainFragment) getParentFragment();

        bComments = v.findViewById(R.id.commens);
        bComments.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Position 4 is the comment type.
                        parentFragment.openByType(4);
                    }
                });
        bLikes = v.findViewById(R.id.likes);
        bLikes.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Position 0 is the like type.
                        parentFragment.openByType(0);
                    }
                });
        bGroup = v.findViewById(R.id.groups);
        bGroup.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Position 3 is the group type.
                        parentFragment.openByType(3);
                    }
                });
        bReposts = v.findViewById(R.id.reposts);
        bReposts.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Position 1 is the repost type.
                        parentFragment.openByType(1);
                    }
                });

        return v;
    }

    @Override
    public void onClick(View view) {
        // Only the avatar and friends ids reach this switch, because the other buttons use their
        // own listeners.
        switch (view.getId()) {
            case R.id.avatar:
                final Map<String, String> params = new HashMap<>();
                // The token is the only parameter; the server works out the avatar from it.
                params.put("token", application.getToken());
                application.doSendRequest("/api/mobile/v2/account/vkAvatarUrl", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "response: " + response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            boolean is_error = obj.getBoolean("is_error");
                            if (!is_error) {
                                JSONObject objData = obj.getJSONObject("data");
                                String url = objData.getString("url");
                                // The returned path is appended to the VK site address and opened
                                // as a like task, position 0.
                                parentFragment.openByLink(0, "http://vk.com/" + url);
                            } else {
                                // An error reply, a reply that can't be read and a network
                                // failure are each shown as a toast.
                                Toast.makeText(application, obj.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // A reply that is not valid JSON or lacks a key lands here.
                            Toast.makeText(application, R.string.parse_error_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(application, application.getString(R.string.network_error_msg), Toast.LENGTH_SHORT).show();
                    }
                }, params, "");
                break;
            case R.id.friends:
                // Only this branch checks the parent for null; the avatar reply and the other
                // buttons call it directly.
                if (parentFragment != null) {
                    Log.d(TAG, "activity.getUserData().getVkUrl(): " + activity.getUserData().getVkUrl());
                    // Position 2 is the friend type; the path comes from the locally stored user
                    // data, with no request.
                    parentFragment.openByLink(2, "http://vk.com/" + activity.getUserData().getVkUrl());
                }
                break;
        }
    }
}
