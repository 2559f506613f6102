/*
 * Settings screen that wires five image buttons to one click handler, which starts the screen for
 * the tapped button: child editing, an email draft to support, the recall notification control
 * panel, or one of two about pages. The buttons are looked up and registered in initButtons, which
 * runs only after the layout is set and checkForUpdateFromDeath returns false. onClick then
 * compares the clicked view with the stored button fields to pick the action.
 */
package com.renravel.parenting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.renravel.corelib.ConfigManager;
import com.renravel.parenting.utilities.AirMailHelper;

import java.util.HashMap;

/**
 * Settings screen with links to child editing, feedback, recall notifications and about pages.
 */
public class SettingsActivity extends BaseParentingActivity implements
        View.OnClickListener {

    private ImageButton mEditChildren;
    private ImageButton mSendFeedBack;
    private ImageButton mRecallNotifs;
    private ImageButton mAboutRenravel;
    private ImageButton mAboutParenting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        // Returning here skips initButtons, so every button field stays null and no click listener
        // is registered.
        if (checkForUpdateFromDeath()) return;

        sectionName = "Settings";

        initButtons();
    }

    /**
     * Each findViewById result is cast and used at once, so every one of these ids must exist in
     * R.layout.settings.
     */
    private void initButtons() {
        mEditChildren = (ImageButton) this.findViewById(R.id.settingsEditChildren);
        mEditChildren.setOnClickListener(this);

        mSendFeedBack = (ImageButton) this.findViewById(R.id.settingsSendFeedback);
        mSendFeedBack.setOnClickListener(this);

        mRecallNotifs = (ImageButton) this.findViewById(R.id.settingsRecallNotifs);
        mRecallNotifs.setOnClickListener(this);

        mAboutRenravel = (ImageButton) this.findViewById(R.id.settingsAboutRenravel);
        mAboutRenravel.setOnClickListener(this);
        
        mAboutParenting = (ImageButton) this.findViewById(R.id.settingsAboutParenting);
        mAboutParenting.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Views are matched by reference against the fields set in initButtons; a click from any
        // other view falls through with no action.
        if (view == mEditChildren) {
            launchEditChildren();
        } else if (view == mSendFeedBack) {
            launchSendFeedback();
        } else if (view == mRecallNotifs) {
            AirMailHelper.getInstance().startAirmailControlPanel(this);
        } else if (view == mAboutRenravel) {
            launchAboutRenravel();
        } else if (view == mAboutParenting) {
            launchAboutParenting();
        }
    }

    /**
     * Both about pages open AboutActivity and differ only in the EXTRA_ABOUT_KEY string it
     * receives, here about_partner.
     */
    private void launchAboutParenting() {
        Intent intent = new Intent(this, AboutActivity.class);
        intent.putExtra("EXTRA_ABOUT_KEY", "about_partner");
        startActivity(intent);
    }

    private void launchAboutRenravel() {
        Intent intent = new Intent(this, AboutActivity.class);
        intent.putExtra("EXTRA_ABOUT_KEY", "about_renravel");
        startActivity(intent);
    }

    private void launchEditChildren() {
        Intent intent = new Intent(this, EditChildrenActivity.class);
        startActivity(intent);
    }

    /**
     * Reads the support address and subject from the Support config map, calling toString without
     * a null check, so both keys must be present. Uri.fromParts builds a mailto URI with the
     * address only, and ACTION_SENDTO with that URI asks for an app that handles mailto. The
     * subject is passed separately as EXTRA_SUBJECT.
     */
    private void launchSendFeedback() {
        HashMap<?, ?> support = ConfigManager.getInstance().hashmapForKey("Support");
        String address = support.get("SupportEmail").toString();
        String subject = support.get("SupportSubject").toString();
        
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto",address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(intent);
    }
}
