// Stand-in for the Facebook SDK 3.x (sign-in service, not rebuilt): a click opens the active Session,
// which signs in the configured account, and the fragment's status callback hears of it.
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {

    private Fragment fragment;
    private List<String> readPermissions;
    private OnClickListener listener;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Mit Facebook anmelden");
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                if (session != null && !session.isOpened()) {
                    session.openForRead();
                }
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        this.readPermissions = permissions;
    }
}
