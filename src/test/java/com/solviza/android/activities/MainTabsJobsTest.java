/*
 * Checks the main tabs and the More tab's settings list under Robolectric. Each test reaches
 * MainTabsActivity the way a stored login does: it builds SplashActivity and starts the tabs from
 * the intent the splash fires, then inspects the child screen through the LocalActivityManager.
 * Settings rows are clicked by title through click(), and web pages opened from them are read back
 * from the application's started-activity queue with openedPage().
 */
package com.solviza.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.testing.Jobs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ly.count.android.api.Countly;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The jobs on the main tabs: the four tabs with the activity badge, and the More tab's Settings. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsJobsTest {
    private SolvizaApplication app;

    @Before
    public void setUp() {
        Jobs.server();
        // Uses StartJobsTest's shared helper before Jobs.logIn, so each test here begins from the
        // same stored state.
        StartJobsTest.forgetFacebookSession();
        app = Jobs.logIn();
        // The telephony shadow is given a line number, so screens that read the device's number
        // find one.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+15550100");
    }

    /** The main tabs as the splash opens them for a stored login. */
    private MainTabsActivity mainTabs() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The tabs are built from the splash's next started intent, so extras the splash adds,
        // such as FromSplash, reach them.
        return Robolectric.buildActivity(MainTabsActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
    }

    private static TextView badge(MainTabsActivity main) {
        // The badge sits on the tab at index 1, the Activity tab.
        return main.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tab_badge);
    }

    @Test
    public void mainTabsShowPlansActivityGroupsAndMoreWithTheActivityBadge() {
        // The count is stored before the tabs are built, so they show it from the start.
        app.setActivityBadgeCount(3);
        MainTabsActivity main = mainTabs();
        TabWidget tabs = main.getTabWidget();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            labels.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_text)).getText().toString());
        }
        assertEquals(List.of("Plans", "Activity", "Groups", "More"), labels);
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof PlansActivity);
        assertTrue(main.getLocalActivityManager().getCurrentActivity().getIntent().getBooleanExtra("FromSplash", false));
        assertEquals(View.VISIBLE, badge(main).getVisibility());
        assertEquals("3", badge(main).getText().toString());

        app.sendBroadcast(new Intent(MainTabsActivity.BADGE_UPDATE).putExtra("BadgeCount", 5));
        // A BADGE_UPDATE broadcast carrying BadgeCount replaces the shown number.
        Jobs.until(() -> "5".equals(badge(main).getText().toString()));
        app.sendBroadcast(new Intent(MainTabsActivity.BADGE_UPDATE).putExtra("BadgeCount", 0));
        // A count of 0 hides the badge rather than showing "0".
        Jobs.until(() -> badge(main).getVisibility() == View.GONE);

        Class<?>[] screens = {PlansActivity.class, UserActivityActivity.class, GroupActivity.class, Settings.class};
        // Going from 3 down to 0 makes every click switch away from the current tab, since Plans
        // (index 0) is already shown at the start.
        for (int i = 3; i >= 0; i--) {
            tabs.getChildTabViewAt(i).performClick();
            assertEquals(screens[i], main.getLocalActivityManager().getCurrentActivity().getClass());
        }
    }

    private static void click(Settings s, String title) {
        ListView lv = s.getListView();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Only adapter items that are Preferences are compared by title; the first match is
            // clicked by its position.
            if (a.getItem(i) instanceof android.preference.Preference
                    && title.equals(String.valueOf(((android.preference.Preference) a.getItem(i)).getTitle()))) {
                shadowOf(lv).performItemClick(i);
                return;
            }
        }
        // Reached only when no row has the title, naming the missing one.
        throw new AssertionError("no setting " + title);
    }

    private String openedPage() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next page
        // opened.
        return StartJobsTest.loadedPage(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsFeedbackHelpersWebLinksAboutQuickLaunchAndSound() {
        MainTabsActivity main = mainTabs();
        main.getTabWidget().getChildTabViewAt(3).performClick();
        Settings s = (Settings) main.getLocalActivityManager().getCurrentActivity();
        Jobs.until(() -> s.getListView().getAdapter() != null);
        // On the Settings tab the title bar's action icon and rule are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.title_action_icon).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_tabs_hr).getVisibility());

        click(s, "Feedback");
        // Countly keeps its queued events in a private field, read by reflection to check the last
        // one.
        List<?> events = ReflectionHelpers.getField(Countly.sharedInstance(), "events");
        Object last = events.get(events.size() - 1);
        assertEquals("More Select", ReflectionHelpers.getField(last, "key"));
        assertEquals("Feedback", ((Map<?, ?>) ReflectionHelpers.getField(last, "segmentation")).get("Title"));
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(feedback.isShowing());
        assertEquals("Feedback", shadowOf(feedback).getTitle().toString());
        feedback.dismiss();

        CheckBoxPreference helpers = (CheckBoxPreference) s.findPreference("show_helpers");
        assertTrue(helpers.isChecked());
        // The box starts checked; clicking turns all helpers off.
        click(s, "Show helpers");
        assertFalse(app.getShowAllHelpers());
        app.setShowHelper(SolvizaApplication.Helper.Map, false);
        // Clicking again turns all helpers back on, which also brings back the Map helper switched
        // off just before.
        click(s, "Show helpers");
        assertTrue(app.getShowAllHelpers());
        assertTrue(app.showHelper(SolvizaApplication.Helper.Map));

        click(s, "Privacy Policy");
        assertEquals(app.getString(R.string.privacy_url), openedPage());
        click(s, "Terms of Service");
        assertEquals(app.getString(R.string.tos_url), openedPage());

        click(s, "About");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The About dialog shows "1.0" as its message with the about text below it.
        assertEquals("1.0", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.about_us), ((TextView) about.findViewById(R.id.aboutUsText)).getText().toString());
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The page opens from the positive button, so the wait peeks without consuming, then
        // openedPage takes it.
        Jobs.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.privacy_url), openedPage());

        for (String[] setting : new String[][] {{"Quick launch", "quick_launch_settings"}, {"Notification sound", "notification_sound_settings"}}) {
            // An unset preference reads as "On" through the default, which both settings start
            // with.
            assertEquals("On", PreferenceManager.getDefaultSharedPreferences(app).getString(setting[1], "On"));
            click(s, setting[0]);
            AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
            // Choosing the second item sets the preference to "Off", as the wait below confirms.
            shadowOf(choices).clickOnItem(1);
            // The preference then posts the dialog's dismissal to its window, which Robolectric does not
            // attach for a tab's child screen; the platform would run it.
            choices.dismiss();
            Jobs.until(() -> "Off".equals(PreferenceManager.getDefaultSharedPreferences(app).getString(setting[1], null)));
        }
    }
}
