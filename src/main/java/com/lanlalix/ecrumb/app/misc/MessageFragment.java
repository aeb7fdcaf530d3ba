/*
 * Reads the stored message list, seeding it on first use from R.array.quick_messages and writing
 * that back, so later visits see a stored list. Tapping a row saves its position and pops the back
 * stack, returning to the screen that pushed this one, which can then read the choice.
 */
package com.lanlalix.ecrumb.app.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanlalix.ecrumb.app.R;
import com.lanlalix.ecrumb.app.api.UserPrefService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the stored messages ("messageList"); a tap stores its index under "selectedMessage" and
 * goes back to ride set-up.
 */
public class MessageFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public enum MessageMode {
        MODE_QUICK_MESSAGE
    }

    private static final String ARG_MODE = "mode";
    /**
     * Set in onCreateView and used by the click handler, which can only fire once the view exists.
     */
    private SharedPreferences sp;

    public static MessageFragment newInstance(MessageMode mode) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sp = getActivity().getSharedPreferences("com.lanlalix.ecrumb", Context.MODE_MULTI_PROCESS);
        String[] messages = UserPrefService.getStringArrayFromJsonArray(sp, "messageList");
        // Null means no list has been stored yet.
        if (messages == null) {
            messages = getResources().getStringArray(R.array.quick_messages);
            UserPrefService.setJsonArrayForStringArray(sp, "messageList", new ArrayList<>(Arrays.asList(messages)));
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, messages));
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is stored, not the text, so it names the same message only while
        // "messageList" keeps its order.
        sp.edit().putInt("selectedMessage", position).apply();
        getFragmentManager().popBackStack();
    }
}
