package com.bralalia.babycare;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown by PopActivity while there is no account: a prompt and a button that opens
 * AddAccountActivity. The result (request 1004) goes to the activity.
 */
public class AddAccountFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_account, container, false);

        TextView prompt = (TextView) view.findViewById(R.id.add_account_prompt);
        prompt.setTypeface(App.bookTypeface);

        Button addButton = (Button) view.findViewById(R.id.add_account_button);
        addButton.setTypeface(App.mediumTypeface);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(getActivity(), AddAccountActivity.class), 1004);
                getActivity().overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
            }
        });
        return view;
    }
}
