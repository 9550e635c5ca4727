/*
 * Binds the avatar, name, temperature text, two buttons and toolbar of WarningActivity to their
 * views, and wires the buttons to observe and medicalDeal. reset clears every field that inject
 * set.
 */
package com.bralalia.babycare;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class WarningActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.bralalia.babycare.WarningActivity target, Object source) {
        target.avatarImage = (ImageView) finder.findRequiredView(source, 2131624096, "field 'avatarImage'");
        target.nameText = (TextView) finder.findRequiredView(source, 2131624030, "field 'nameText'");
        target.tempText = (TextView) finder.findRequiredView(source, 2131624097, "field 'tempText'");
        View view;
        // One lookup gives the view that is both stored in the button field and given its click
        // handler.
        view = finder.findRequiredView(source, 2131624098, "field 'observeButton' and method 'observe'");
        target.observeButton = (Button) view;
        // DebouncingOnClickListener drops further clicks until the current one has been handled,
        // so a quick double tap calls observe only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.observe();
            }
        });
        view = finder.findRequiredView(source, 2131624099, "field 'medicalDealButton' and method 'medicalDeal'");
        target.medicalDealButton = (Button) view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.medicalDeal();
            }
        });
        target.toolbar = (Toolbar) finder.findRequiredView(source, 2131624063, "field 'toolbar'");

    }

    /**
     * Nulls each field that inject set, while the click listeners stay attached to the views.
     */
    public static void reset(com.bralalia.babycare.WarningActivity target) {
        target.avatarImage = null;
        target.nameText = null;
        target.tempText = null;
        target.observeButton = null;
        target.medicalDealButton = null;
        target.toolbar = null;
    }
}
