/*
 * Robolectric tests that call GameMainActivity the way the game engine does and check the results.
 * They cover the splash overlay and its removal, the quit dialog, device queries (IMEI,
 * brightness, notch), toasts, URL opening and the app's resource ids. Before each test, launch()
 * builds the activity, and the player() and logged() helpers read back the view tree and the log.
 * Messages to the game go through the UnityPlayer stub, which only logs them under the tag
 * "Unity", so the tests look for them there. The notch tests rely on the phone classes defined
 * beside these tests to report a notch.
 */
package com.gardabex.s2.androidu3d;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameMainActivityTest
{
    /**
     * Replaced before every test by launch(), so no test sees another's activity.
     */
    private GameMainActivity activity;

    @Before
    public void launch()
    {
        // setup() runs create through resume and makes the activity visible, so its window has a
        // view root; the notch test needs that view root.
        activity = Robolectric.buildActivity(GameMainActivity.class).setup().get();
    }

    /**
     * The player is the first child of the content frame because the player activity sets it as
     * the content view.
     */
    private UnityPlayer player()
    {
        return (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Matches on a substring of each message under the tag and gives false when the tag has no
     * entries.
     */
    private boolean logged(String tag, String text)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void launchShowsSplashOverPlayerAndStartsServices()
    {
        // Only created, so that the fade-in is still running.
        activity = Robolectric.buildActivity(GameMainActivity.class).create().get();
        // The splash drawable looked up by name must be the one generated in the app's own R
        // class.
        int splashId = activity.getResources().getIdentifier("splash_screen", "drawable", activity.getPackageName());
        assertEquals(com.gardabex.s2game_dev.R.drawable.splash_screen, splashId);
        UnityPlayer player = player();
        // Before the engine reports it has loaded, the overlay is the player's only child.
        assertEquals(1, player.getChildCount());
        LinearLayout overlay = (LinearLayout) player.getChildAt(0);
        Animation fade = overlay.getAnimation();
        assertEquals(1000, fade.getDuration());
        ImageView image = (ImageView) overlay.getChildAt(0);
        // The image's background must have been built from the splash resource, not from some
        // other drawable.
        assertEquals(splashId, shadowOf(image.getBackground()).getCreatedFromResId());
        // A Bugly crash handler has replaced the default uncaught-exception handler by the time
        // create returns.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("com.tencent.bugly"));
        // The voice SDK was started during create with the app id the activity passes.
        assertTrue(logged("YvLoginInit", "YOUR_IM_VOICE_APP_ID"));
    }

    /**
     * A second load callback must neither throw nor remove anything, because the splash is already
     * gone.
     */
    @Test
    public void engineLoadedRemovesSplashOnce()
    {
        assertEquals(1, player().getChildCount());
        activity.OnUnityEngineLoaded();
        // The removal may be posted to the main thread, so the looper is run before the child
        // count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, player().getChildCount());
        activity.OnUnityEngineLoaded();
        ShadowLooper.idleMainLooper();
        assertEquals(0, player().getChildCount());
    }

    private AlertDialog showQuitAlert()
    {
        // The dialog may be shown through a post to the main thread, so the looper is run before
        // the latest dialog is fetched.
        activity.ShowQuitAlert();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void quitAlertSendsQuitOnlyFromQuitButton()
    {
        AlertDialog dialog = showQuitAlert();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("退出游戏", shadow.getTitle());
        assertEquals("确定要退出游戏吗？", shadow.getMessage());
        // The positive button continues the game, and the negative button quits.
        assertEquals("继续游戏", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Closing by the positive button must send nothing to the game.
        assertFalse(logged("Unity", "QuitGame"));

        dialog = showQuitAlert();
        // The dialog is cancelable, so Back closes it without sending a quit.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());

        dialog = showQuitAlert();
        assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The stub logs "gameObject.method(message)", so this text means QuitGame went to
        // _AppRoot's OnNativeMessage.
        assertTrue(logged("Unity", "_AppRoot.OnNativeMessage(QuitGame)"));
    }

    @Test
    public void imeiNeedsPhoneStatePermission()
    {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without the permission the answer is an empty string, not null and not the device id.
        assertEquals("", activity.GetImei());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("358240051111110", activity.GetImei());
    }

    @Test
    public void brightnessIsSettingOver255OrHalfWhenUnreadable()
    {
        // With no brightness setting stored, the fallback is 0.5.
        assertEquals(0.5f, activity.GetScreenBrightness(), 0f);
        Settings.System.putInt(activity.getContentResolver(), "screen_brightness", 255);
        assertEquals(1f, activity.GetScreenBrightness(), 0f);
        Settings.System.putInt(activity.getContentResolver(), "screen_brightness", 128);
        // The setting is divided by 255: 128 / 255 = 0.50196, within 0.001 of 0.502.
        assertEquals(0.502f, activity.GetScreenBrightness(), 0.001f);
    }

    @Test
    public void toastShowsTextWhenCalledFromEngineThread() throws InterruptedException
    {
        // The engine calls from its own thread, which has no message loop.
        Thread engine = new Thread(() -> activity.ShowToast("hello"));
        // Errors on this thread are swallowed, so only the toast check below can fail the test.
        engine.setUncaughtExceptionHandler((thread, error) -> { });
        engine.start();
        engine.join();
        // The toast appears only after the main looper runs, which shows it was handed over to the
        // main thread.
        ShadowLooper.idleMainLooper();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notchHeightIsLastCutoutRectHeight()
    {
        // Before any cutout is set, the height is 0.
        assertEquals(0, activity.GetNotchHeight());
        InsetsController insets = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        // Works on a copy of the current insets state, so only the cutout changes.
        InsetsState state = new InsetsState(insets.getState(), true);
        // Bounding rects are given left, top, right, bottom; the bottom one (1920 - 1900 = 20)
        // comes last, ahead of the taller top one (80).
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0),
                null, new Rect(400, 0, 600, 80), null, new Rect(400, 1900, 500, 1920)));
        // Feeding the state to the window's insets controller is what makes the cutout reach the
        // activity's window insets.
        insets.onStateChanged(state);
        ShadowLooper.idleMainLooper();
        assertEquals(20, activity.GetNotchHeight());
    }

    @Test
    public void makerNotchChecksAskPhoneClassesAndAnswerNoWithoutThem()
    {
        // Answered by the Huawei phone class beside these tests, which reports a notch of 120 by
        // 80.
        assertTrue(activity.HasNotchInScreenEMUI(activity));
        assertArrayEquals(new int[]{120, 80}, activity.GetNotchSizeEMUI(activity));
        assertTrue(activity.HasNotchAtVivo(activity));
        // The MIUI check reads the system property ro.miui.notch, so it stays false until the
        // property is set to "1".
        assertFalse(activity.GetNotchMIUI(activity));
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertTrue(activity.GetNotchMIUI(activity));

        // A phone without the makers' classes.
        ContextWrapper plainPhone = new ContextWrapper(activity)
        {
            @Override
            public ClassLoader getClassLoader()
            {
                // The platform loader cannot see the app's or the tests' classes, so every maker
                // check below falls back to false or {0, 0}.
                return ClassLoader.getPlatformClassLoader();
            }
        };
        assertFalse(activity.HasNotchInScreenEMUI(plainPhone));
        assertArrayEquals(new int[]{0, 0}, activity.GetNotchSizeEMUI(plainPhone));
        assertFalse(activity.HasNotchAtVivo(plainPhone));
        assertFalse(activity.GetNotchMIUI(plainPhone));
    }

    @Test
    public void notchSupportIsOneWhereTheMakersCheckFindsANotch()
    {
        // Build's manufacturer picks which maker check runs, and OPPO is answered through a
        // package manager system feature.
        ShadowBuild.setManufacturer("OPPO");
        assertEquals(0, activity.GetNotchSupport(activity));
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertEquals(1, activity.GetNotchSupport(activity));
        ShadowBuild.setManufacturer("samsung");
        // A maker with no check of its own gives 0, even though the phone classes defined for
        // these tests are present.
        assertEquals(0, activity.GetNotchSupport(activity));
        ShadowBuild.setManufacturer("Xiaomi");
        // Xiaomi gives 0 until the MIUI property is set.
        assertEquals(0, activity.GetNotchSupport(activity));
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertEquals(1, activity.GetNotchSupport(activity));
        ShadowBuild.setManufacturer("vivo");
        // vivo answers through FtFeature and HUAWEI through HwNotchSizeUtil, both of which report
        // a notch here.
        assertEquals(1, activity.GetNotchSupport(activity));
        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals(1, activity.GetNotchSupport(activity));
        Settings.Secure.putInt(activity.getContentResolver(), "display_notch_status", 1);
        // A secure setting display_notch_status of 1 turns the Huawei answer back to 0.
        assertEquals(0, activity.GetNotchSupport(activity));
    }

    @Test
    public void openUrlStartsViewActivity()
    {
        activity.OpenUrl("https://example.com/news");
        // OpenUrl starts a view intent that carries the given address unchanged.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/news"), started.getData());
    }

    @Test
    public void sdkTagIsEmpty()
    {
        assertEquals("", activity.GetSdkTag());
    }

    @Test
    public void appResourcesHaveGivenIds() throws Exception
    {
        Resources res = activity.getResources();
        ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        // Label, icon, banner and theme in the manifest come from three different R classes: the
        // app, its resources module and the Unity library.
        assertEquals(com.gardabex.s2game_dev.R.string.app_name, app.labelRes);
        assertEquals(com.gardabex.s2game_dev.resources.R.drawable.app_icon, app.icon);
        assertEquals(com.qualarel.unity.R.drawable.app_banner, app.banner);
        assertEquals(com.gardabex.s2game_dev.R.style.UnityThemeSelector, app.theme);
        // A style name with a dot resolves to the constant spelled with an underscore.
        assertEquals(com.qualarel.unity.R.style.UnityThemeSelector_Translucent,
                res.getIdentifier("UnityThemeSelector.Translucent", "style", activity.getPackageName()));
        // The app's own R also holds a banner drawable, and it must load.
        assertNotNull(res.getDrawable(com.gardabex.s2game_dev.R.drawable.app_banner, null));
    }
}
