/*
 * Runs the Unity player activity and adds device and UI services on top of it, offered as public
 * methods. onCreate starts crash reporting, lays a black splash overlay with a fade-in over the
 * Unity view, and initialises the IM voice SDK. OnUnityEngineLoaded removes that overlay through
 * the shared _splashBg field, so it must run after onCreate. ShowQuitAlert, ShowToast and
 * OnUnityEngineLoaded post their work to the UI thread, and the quit dialog reports back to the
 * engine with UnitySendMessage. Notch detection has two paths: GetNotchHeight uses the platform
 * cutout API, while GetNotchSupport picks a reflection helper by manufacturer.
 */
package com.gardabex.s2.androidu3d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.yunva.im.sdk.lib.YvLoginInit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class GameMainActivity extends UnityPlayerActivity
{
	
	private Context _context = null;

    LinearLayout _splashBg = null;
    ImageView    _splashImage = null;

    //添加IM语音服务
    private String _imVoiceAppId = "YOUR_IM_VOICE_APP_ID";

    protected void onCreate(Bundle saveInstanceState)
    {
		
		super.onCreate(saveInstanceState);
		_context = this;

		CrashReport.initCrashReport(getApplicationContext());
        // getIdentifier returns 0 when no drawable of that name is packaged, so the whole splash
        // block is skipped and _splashBg stays null.
        int splashImageResId = getResources().getIdentifier("splash_screen", "drawable", getPackageName());
        Log.d("GameMainActivity", "SplashImageResId: " + splashImageResId);
        if (splashImageResId != 0)
        {

			_splashBg = new LinearLayout(this);
			_splashBg.setBackgroundColor(Color.BLACK);
			LinearLayout.LayoutParams bgLparam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			// The overlay is added to mUnityPlayer, the view the superclass creates in
			// super.onCreate, so it must come after that call. Filling the parent hides the
			// engine's first frames.
			mUnityPlayer.addView(_splashBg,bgLparam);

            _splashImage = new ImageView(this);
            _splashImage.setBackgroundColor(Color.BLACK);
            
            // The image is set as the background, not the image content, so it is drawn stretched
            // to the view's bounds and the CENTER_INSIDE scale type has no effect on it.
            _splashImage.setBackgroundResource(splashImageResId);
            _splashImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.gravity = Gravity.CENTER;

            _splashBg.addView(_splashImage, layoutParam);

            // The animation takes the overlay from fully transparent to opaque over 1000 ms. It
            // runs on _splashBg, so the image fades in with its black backing.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1f);
            alphaAnimation.setDuration(1000);
            _splashBg.startAnimation(alphaAnimation);
        }

		// Uses the application context and the app id field; this runs whether or not a splash was
		// shown.
		YvLoginInit.initApplicationOnCreate(getApplicationContext(), _imVoiceAppId);

    }
    
	public String GetSdkTag()
	{	
		return "";
	}
	
    public void ShowQuitAlert()
    {
    	// The dialog is built inside runOnUiThread because dialogs must be created on the UI
    	// thread, and the caller's thread is not known.
    	runOnUiThread(new Runnable(){
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(GameMainActivity.this);
				builder.setTitle("退出游戏");
				builder.setMessage("确定要退出游戏吗？");
				builder.setCancelable(true);
				// The positive button has an empty listener, so pressing it only closes the
				// dialog. A back press also closes it, because the dialog is cancelable.
				builder.setPositiveButton("继续游戏", new DialogInterface.OnClickListener() {  
					@Override 
					public void onClick(DialogInterface dialog, int whichButton) {

					} 
				}); 
				
				builder.setNegativeButton("退出游戏",  new DialogInterface.OnClickListener() {  
					@Override 
					public void onClick(DialogInterface dialog, int whichButton) {
						// Sends the string QuitGame to the OnNativeMessage method of the engine
						// object _AppRoot. The activity does not finish itself here.
						UnityPlayer.UnitySendMessage("_AppRoot", "OnNativeMessage", "QuitGame");
					} 
				}); 
				builder.show();
			}
    	});
    }
	
	public String GetImei() {
		String deviceId = "";

		TelephonyManager telephonyManager = (TelephonyManager)this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// From API 23 on, READ_PHONE_STATE is granted at run time, so it must be checked before
		// getDeviceId. Below that it is granted at install, so the call is made directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (this.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				//没有读取手机状态权限时，imei为空字符串.
				deviceId = "";
			} else {
				deviceId = telephonyManager.getDeviceId();
			}
		} else {
			deviceId = telephonyManager.getDeviceId();
		}
		
		return deviceId;
	
	}
	
	public float GetScreenBrightness() {
		float screenBrightness = 0.5f;

		try {

			// The system setting holds a value from 0 to 255, so dividing by 255f maps it to the
			// range 0 to 1; for example, 128 gives about 0.502. If reading it throws, the default
			// of 0.5 is returned.
			screenBrightness = Settings.System.getInt(
					getContentResolver(), "screen_brightness") / 255f;

		} catch (Exception e) {
			
		}

		return screenBrightness;
	}
	
	
	public void ShowToast(final String inTxt) {
		final Context context = this.getApplicationContext();
		// The application context lets the toast outlive this activity without holding it.
		// The engine may call from a thread with no message loop, so the toast is posted to the UI thread.
		runOnUiThread(new Runnable(){
			public void run() {
				Toast.makeText(context, inTxt, Toast.LENGTH_SHORT).show();
			}
		});
	}

	
    public void OnUnityEngineLoaded()
    {
        Log.d("GameMainActivity", "OnUnityEngineLoaded");
        // Views can only be removed on the UI thread. The null check makes a second call, or a
        // call when no splash was made, do nothing.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.d("GameMainActivity", "RemoveSplashImage");
                if (_splashBg != null)
                {

                    // The fade animation is cleared first so it stops before the view leaves the
                    // hierarchy. Nulling both fields afterwards releases the views.
                    _splashBg.clearAnimation();
                    mUnityPlayer.removeView(_splashBg);
                    _splashBg = null;
                    _splashImage = null;
                }
            }
        });
    }

    public int GetNotchHeight()
    {
        // Display cutout data exists only from API 28 on, so older versions return 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            Window window = getWindow();

            View decorView = window.getDecorView();

            // getRootWindowInsets returns null until the decor view is attached to a window.
            // Calling this too early therefore gives 0, not the real height.
            WindowInsets windowInsets = decorView.getRootWindowInsets();

            if (windowInsets != null)
            {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null)
                {
                    List<Rect> rects = displayCutout.getBoundingRects();

                    if (rects == null || rects.size() <= 0)
                    {
                        return 0;
                    }
                    // Height of the last cutout rect
                    int notchHeight = 0;
                    // Each rect overwrites the one before it, so with two rects of heights 80 and
                    // 60 the result is 60.
                    for (Rect rect : rects)
                    {
                        notchHeight = rect.height();
                    }
                    return notchHeight;

                }
            }
        }
        return 0;
    }

    public static final int VIVO_NOTCH = 0x00000020;//是否有凹槽

    /**
     * Returns 1 or 0, not a boolean. The manufacturer string is lower-cased and only the first
     * matching branch is checked. Any other manufacturer gives 0.
     */
    public int GetNotchSupport(Context context)
    {
        int notch = 0;

        if (Build.MANUFACTURER.toLowerCase().contains("huawei"))
        {
            // display_notch_status 1 means the user has hidden the notch.
            if (HasNotchInScreenEMUI(context)
                    && Settings.Secure.getInt(getContentResolver(), "display_notch_status", 0) == 0) notch = 1;
        }
        else if(Build.MANUFACTURER.toLowerCase().contains("xiaomi"))
        {
            if (GetNotchMIUI(context)) notch = 1;
        }
        else if(Build.MANUFACTURER.toLowerCase().contains("vivo"))
        {
            if (HasNotchAtVivo(context)) notch = 1;
        }
        else if(Build.MANUFACTURER.toLowerCase().contains("oppo"))
        {
            // This branch checks a package-manager system feature, with no reflection.
            if (context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")) notch = 1;
        }
        return notch;
    }


    public boolean HasNotchInScreenEMUI(Context context) {
        boolean hasNotch = false;
        try {
            ClassLoader cl = context.getClassLoader();
            // The vendor class is loaded by name through reflection, so the code compiles and runs
            // on devices that lack it. hasNotchInScreen is static, so the class object passed to
            // invoke is ignored as the receiver.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            hasNotch = (boolean)get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        }finally{
            // Returning from finally discards any exception, so every failure, including a missing
            // class or method, yields false.
            return hasNotch;
        }
    }

    public int[] GetNotchSizeEMUI(Context context) {
        // {0, 0} is returned whenever the lookup fails, because the return in finally overrides
        // any exception.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[])get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "getNotchSize Exception");
        } finally {
            return ret;
        }
    }

    //MIUI判断是否有刘海
    public boolean GetNotchMIUI(Context context)
    {
        int miNotchProperty = 0;//0 表示没刘海，1 表示有刘海
        try
        {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            //此处getInt方法，“1”表示有，0表示没有（刘海）
            Class[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = int.class;
            // The hidden SystemProperties.getInt(String, int) is found by its exact parameter
            // types. Its default of 0 means a missing property reads as no notch.
            Method get = SystemProperties.getMethod("getInt", typeArgs);
            Object[] valueArgs =  new Object[2];
            valueArgs[0] = "ro.miui.notch";
            valueArgs[1] = 0;
            miNotchProperty = (int) get.invoke(SystemProperties, valueArgs);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        // Only the exact value 1 counts as a notch; any other value, or a caught failure that
        // leaves 0, returns false.
        if (miNotchProperty == 1) {
            return true;
        }
        return false;
    }

    public boolean HasNotchAtVivo(Context context) {
        boolean hasNotch = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // The VIVO_NOTCH bit is passed to the static isFeatureSupport query. As with the other
            // helpers, the return in finally turns any failure into false.
            hasNotch = (boolean)get.invoke(FtFeature, VIVO_NOTCH);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "hasNotchAtVivo Exception");
        }finally{
            return hasNotch;
        }
    }

    public void OpenUrl(String url) {
        // The parsed URI is sent as an ACTION_VIEW intent, so the system chooses which app opens
        // it.
        Uri uri = Uri.parse(url);
        Intent intent =  new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }

}
