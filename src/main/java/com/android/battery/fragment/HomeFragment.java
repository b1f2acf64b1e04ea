/*
 * Shows the device's battery level, an estimated time remaining that is animated by counting up to
 * a stored target, quick toggles for Wi-Fi, Bluetooth, screen brightness and screen-off timeout,
 * and a pager of status pages. onCreateView shows permission dialogs and then calls setupView,
 * which re-inflates the option panel, rebinds the view fields, refreshes the toggle labels and
 * last calls setupListeners to wire clicks, build the pager and start the timers. getBatteryRemain
 * stores hour and minute targets in PrefStore under timeHoursRemain and timeMinsRemain, and
 * remainTask and minuteTask, run through a static Handler, read them back to advance the displayed
 * counters. Receivers registered in onResume rebuild the view through setupView on every Wi-Fi or
 * Bluetooth state broadcast, and onDestroy cancels the runnables and unregisters the receivers.
 */
package com.android.battery.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.battery.activity.OptimizeActivity;
import com.android.battery.activity.SettingsActivity;
import com.android.battery.activity.SmartSaveActivity;
import com.android.battery.anim.AnimationHelper;
import com.android.battery.permission.PermissionHelper;
import com.facebook.FacebookSdk;
import com.infosec.cooler.R;

import io.montech.sdk.net.NetworkUtil;

import storage.prefs.core.PrefStore;

import java.util.Random;

public class HomeFragment extends Fragment {

    private static final String TAG = HomeFragment.class.getName();
    /**
     * Static, so every instance posts to the same Handler; removeCallbacks matches by Runnable
     * object, so onDestroy removes only this instance's three runnables.
     */
    private static Handler handler = new Handler();

    /**
     * Set after the first setupListeners call so that the estimate is computed and the countdown
     * started once per instance, even though receiver broadcasts call setupListeners again.
     */
    boolean remainLoaded = false;
    boolean stateFlag = false;
    /**
     * Displayed hour counter; remainTask raises it by one per run until it reaches the stored
     * timeHoursRemain value.
     */
    int hoursRemain = 0;
    /**
     * Minute counter shared by remainTask and every running minuteTask chain, all on the handler's
     * thread.
     */
    int minutesElapsed = 0;
    int resetCounter = 0;
    /**
     * Switches minuteTask from free counting with wrap-around to counting toward the stored
     * timeMinsRemain value; remainTask sets it once, when the hour counter reaches its target.
     */
    boolean countdownFinished = false;
    /**
     * Fallback used only if the system setting is missing; setupListeners then scales it in place,
     * so 100 becomes 39.
     */
    int brightness = 100;
    ViewPager viewPager;
    /**
     * Holds the last sticky ACTION_BATTERY_CHANGED intent, which getBatteryRemain and
     * updateBatteryLevel read the level from.
     */
    Intent batteryIntent;
    int batteryLevel;

    private ScrollView scrollView;
    private View rotationIndicator;
    private View batteryIndicator;

    private ImageView batteryImage;
    private TextView batteryPercentText;
    private TextView hoursText;
    private TextView minsText;
    private TextView statusText;
    private ImageView scanImage;

    private FrameLayout optimizeButton;
    private LinearLayout smartOptimizeButton;

    private TextView smartSaveText;
    private TextView optimizeTitle;
    private LinearLayout smartWarnButton;

    // Option view
    private TextView wifiText;
    private TextView brightnessText;
    private TextView lockText;
    private TextView bluetoothText;
    private LinearLayout wifiButton;
    private LinearLayout brightnessButton;
    private LinearLayout lockScreenButton;
    private LinearLayout bluetoothButton;

    /**
     * Container that setupView empties and refills with a freshly inflated option layout on each
     * rebuild.
     */
    private LinearLayout optionView;

    // wifi receiver
    private BatteryWIFIReceiver wifiReceiver;
    /**
     * Assigned in updateWifiState, which setupView calls before setupListeners, so it is set by
     * the time the Wi-Fi button can be clicked.
     */
    private WifiManager wifiManager;

    // bluetooth
    private BluetoothAdapter bluetoothAdapter;

    // bluetooth receiver
    private BatteryBluetoothReceiver bluetoothReceiver;

    // main view
    private View rootView;

    /**
     * Every 150 ms this posts remainTask and reschedules itself. The handler is static and shared
     * by all instances; setupListeners keeps one chain per instance, and onDestroy ends it.
     */
    private Runnable refreshLoop = new Runnable() {
        public void run() {
            // A zero delay queues remainTask as its own message instead of running it inline in
            // this loop.
            handler.postDelayed(remainTask, 0);
            handler.postDelayed(this, 150);
        }
    };

    /**
     * Each run compares the displayed hour with the stored target. While it is lower, it adds one
     * hour and one minute (wrapping 60 to 0), starts one more minuteTask chain and shows the
     * scanning state. The first run that finds the target reached sets countdownFinished, zeroes
     * the minutes and starts a final minuteTask chain; later runs do nothing. With a target of 7,
     * the hours show 1 through 7 over seven runs.
     */
    private Runnable remainTask = new Runnable() {
        public void run() {
            // The stored value must parse as an int; this parse is outside the try, so a
            // NumberFormatException leaves this runnable.
            int hoursTarget = Integer.parseInt(PrefStore.with(getActivity()).read("timeHoursRemain"));
            // The parsed value is discarded; the call only throws when the stored minutes are not
            // an integer.
            Integer.parseInt(PrefStore.with(getActivity()).read("timeMinsRemain"));

            if (hoursRemain < hoursTarget) {
                hoursRemain++;
                hoursText.setText(String.valueOf(hoursRemain));
                minutesElapsed += 1;
                if (minutesElapsed >= 60) {
                    minutesElapsed = 0;
                }
                minsText.setText(String.valueOf(minutesElapsed));
                // Every hour step starts a new minuteTask chain, and each chain keeps reposting
                // itself, so several chains advance minutesElapsed together.
                handler.postDelayed(minuteTask, 0);
                smartSaveText.setTextSize(10);
                statusText.setTextSize(10);

                // Hidden Optimize button
                optimizeTitle.setVisibility(View.GONE);
                smartOptimizeButton.setVisibility(View.GONE);
                scanImage.setImageResource(R.drawable.r);
                // A new rotation is started on every hour step, replacing the previous one on the
                // scan icon.
                RotateAnimation rotateAnimation = AnimationHelper.animRotate(400, true);
                scanImage.startAnimation(rotateAnimation);

                try {
                    // Hours below 5 take the first ordering of the two strings; for 5 and above
                    // control reaches one of the swapped branches, for exactly 5 the innermost
                    // else, and the branch for values over 10 sits inside the not-over-5 path.
                    if (hoursRemain < 5) {
                        statusText.setText("✓ " + getString(R.string.str_scanbackgroundapp));
                        smartSaveText.setText("✓ " + getString(R.string.str_scanbackgroundapp1));
                    } else {
                        if (hoursRemain > 5) {
                            statusText.setText("✓ " + getString(R.string.str_scanbackgroundapp1));
                            smartSaveText.setText("✓ " + getString(R.string.str_scanbackgroundapp));
                        } else {
                            if (hoursRemain > 10) {
                                statusText.setText("✓ " + getString(R.string.str_scanbackgroundapp));
                                smartSaveText.setText("✓ " + getString(R.string.str_scanbackgroundapp1));
                            } else {
                                statusText.setText("✓ " + getString(R.string.str_scanbackgroundapp1));
                                smartSaveText.setText("✓ " + getString(R.string.str_scanbackgroundapp));
                            }
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            } else if (!countdownFinished) {
                countdownFinished = true;
                minutesElapsed = 0;
                handler.postDelayed(minuteTask, 0);
            }
        }
    };

    /**
     * Before countdownFinished, each chain counts minutes up and wraps them every 5 ms forever.
     * After it, each chain counts up toward the stored minutes target and, once past it, shows the
     * result panel and stops reposting.
     */
    private Runnable minuteTask = new Runnable() {
        public void run() {
            if (!countdownFinished) {
                // At 60 the counter still rises to 61, and the next run resets it to 0, so the
                // display cycles 0 through 61.
                if (minutesElapsed <= 60) {
                    minutesElapsed += 1;
                    minsText.setText(String.valueOf(minutesElapsed));
                } else {
                    minutesElapsed = 0;
                }
                handler.postDelayed(this, 5);
            } else {
                try {
                    int timeMinTarget = Integer.parseInt(PrefStore.with(getActivity()).read("timeMinsRemain"));

                    // The check runs before the increment, so the counter stops at target plus
                    // one: a target of 37 ends with 38 shown. Every chain ends here, so this final
                    // block runs once per chain.
                    if (minutesElapsed <= timeMinTarget) {
                        minutesElapsed += 1;
                        minsText.setText(String.valueOf(minutesElapsed));
                        handler.postDelayed(this, 5);
                    } else {
                        // Result state: restores text sizes, shows the stored smart battery
                        // string, slides in the optimize title and buttons, and replaces the
                        // spinning scan icon with a still image.
                        smartSaveText.setTextSize(16);
                        statusText.setTextSize(12);
                        statusText.setText(getString(R.string.str_titleSmartBatery));
                        smartSaveText.setText(PrefStore.with(getActivity()).read("smartBatery"));
                        optimizeTitle.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                        optimizeTitle.startAnimation(animation);
                        smartOptimizeButton.setVisibility(View.VISIBLE);
                        smartWarnButton.setVisibility(View.VISIBLE);
                        smartOptimizeButton.startAnimation(animation);
                        smartWarnButton.startAnimation(animation);
                        scanImage.setAnimation(null);
                        scanImage.setImageResource(R.drawable.h);
                        // Seeds time_use with 10 only when Is_SaveMode holds at most one character
                        // and time_use is still 0, so an existing nonzero count is kept.
                        if (PrefStore.with(getActivity()).read("Is_SaveMode").length() <= 1) {
                            int timeSpent = PrefStore.with(getActivity()).readInt("time_use", 0);
                            if (timeSpent == 0) {
                                PrefStore.with(getActivity()).writeInt("time_use", 10);
                            }
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // optionView must be looked up before setupView, which clears and refills it.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        optionView = rootView.findViewById(R.id.ll_optionview);
        resetCounter = 0;
        // Permission dialogs are shown before the views are wired; the view setup below does not
        // wait for their result.
        checkPermissions();
        setupView(rootView);

        return rootView;
    }

    /**
     * Runs after setupView has added the option layout, so the searches cover that subtree too;
     * since the layout is re-inflated on each rebuild, the fields are pointed at the new views
     * each time.
     */
    private void bindViews(View rootView) {
        batteryPercentText = rootView.findViewById(R.id.tvBateryActive);
        hoursText = rootView.findViewById(R.id.tvAvalibleHours);
        minsText = rootView.findViewById(R.id.tvAvalibleMins);
        smartSaveText = rootView.findViewById(R.id.tvSmartBaterySave);
        brightnessText = rootView.findViewById(R.id.tvBrightness);
        lockText = rootView.findViewById(R.id.tvLock);
        bluetoothText = rootView.findViewById(R.id.tvBlutooth);
        optimizeTitle = rootView.findViewById(R.id.tvTitleOptimize);
        statusText = rootView.findViewById(R.id.tvStatusCalRemmain);
        wifiText = rootView.findViewById(R.id.tvWifi);
        optimizeButton = rootView.findViewById(R.id.btnOptimize);
        smartOptimizeButton = rootView.findViewById(R.id.btnSmartOptimize);
        batteryImage = rootView.findViewById(R.id.img_BateryActive);
        scanImage = rootView.findViewById(R.id.imgScanheath);

        // option menu
        brightnessButton = rootView.findViewById(R.id.btnBrightness);
        lockScreenButton = rootView.findViewById(R.id.btnLockSreen);
        bluetoothButton = rootView.findViewById(R.id.btnBluetooth);
        wifiButton = rootView.findViewById(R.id.btnWifi);

        smartWarnButton = rootView.findViewById(R.id.btnSmartWarn);

        scrollView = rootView.findViewById(R.id.scrollView);
        viewPager = rootView.findViewById(R.id.viewPager);
        rotationIndicator = rootView.findViewById(R.id.viewRotation);
        batteryIndicator = rootView.findViewById(R.id.viewBattery);
    }

    /**
     * Called on every setupView, including each receiver broadcast, so the pager adapter is
     * rebuilt and click listeners are replaced each time; each call also adds one more page
     * listener.
     */
    private void setupListeners() {
        // Pages and count come from the network state when the adapter is made, so they stay
        // fixed until the next rebuild, and from the API level.
        viewPager.setAdapter(new StatusPagerAdapter(getChildFragmentManager()));

        // Both network branches make both indicators visible again, so this hide is overridden on
        // every path.
        batteryIndicator.setVisibility(View.GONE);

        boolean isConnected = NetworkUtil.checkNetworkAvailable(getActivity());
        if (isConnected) {
            rotationIndicator.setVisibility(View.VISIBLE);
            batteryIndicator.setVisibility(View.VISIBLE);

            viewPager.postDelayed(new Runnable() {
                public void run() {
                    // The adapter has at most two pages, indices 0 and 1; ViewPager clamps index 2
                    // to the last page.
                    viewPager.setCurrentItem(2);
                }
            }, 5000);
        } else {
            rotationIndicator.setVisibility(View.VISIBLE);
            batteryIndicator.setVisibility(View.VISIBLE);
        }

        if (!remainLoaded) {
            getBatteryRemain();
            // getBatteryRemain also posts remainTask at its end, so two runs are queued at start.
            handler.postDelayed(remainTask, 0);
            remainLoaded = true;
        }

        updateBatteryLevel();
        // Removing first keeps a single refreshLoop chain no matter how often setupListeners runs.
        handler.removeCallbacks(refreshLoop);
        handler.postDelayed(refreshLoop, 0);

        smartWarnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flag is written before the dialog is shown, so the help dialog appears on
                // the first click only and later clicks go straight to openSettings.
                if(!PrefStore.with(getContext()).readBoolean("temp_warn_tip",false)){
                    PrefStore.with(getContext()).writeBoolean("temp_warn_tip",true);

                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.help_title))
                            .setMessage(getString(R.string.warning_help_message))
                            .setCancelable(true)
                            .setNegativeButton(getString(R.string.auto_start_setting),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    openSettings();
                                }
                            })
                            .setPositiveButton(getString(R.string.dismiss),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                }else{
                    openSettings();
                }

            }
        });

        smartOptimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent smartOptimizeIntent = new Intent(getActivity(), SmartSaveActivity.class);
                startActivity(smartOptimizeIntent);
            }
        });

        optimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent optimizeIntent = new Intent(getActivity(), OptimizeActivity.class);
                startActivity(optimizeIntent);
            }
        });

        try {
            // Get the system screen brightness
            brightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        //update brightnessText
        brightness = brightness * 100 / 255;
        brightnessText.setText(String.valueOf(brightness) + "%");

        // Add brightness changer
        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles through three raw levels by band: 20 to 90 becomes 132 with label 50%, 90
                // to 189 becomes 240 with 100%, 190 to 255 becomes 30 with 1%. So 30 goes to 132,
                // to 240, to 30. A value of 90 matches the first band; values below 20 match none
                // and nothing changes.
                float currentBrightness;
                try {
                    currentBrightness = Settings.System.getInt(FacebookSdk.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

                    if (currentBrightness >= 20 && currentBrightness <= 90) {
                        Settings.System.putInt(FacebookSdk.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 132);
                        brightnessText.setText("50%");
                    } else if (currentBrightness >= 90 && currentBrightness < 190) {
                        Settings.System.putInt(FacebookSdk.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 240);
                        brightnessText.setText("100%");
                    } else if (currentBrightness >= 190 && currentBrightness <= 255) {
                        Settings.System.putInt(FacebookSdk.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30);
                        brightnessText.setText("1%");
                    }
                } catch (Settings.SettingNotFoundException | SecurityException e) {
                    e.printStackTrace();
                }
            }
        });

        // Add wifi changer
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is set from the requested state right away; the Wi-Fi receiver then
                // rebuilds the view, and updateWifiState re-reads the real state.
                if (wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(false);
                    wifiText.setText(getString(R.string.turnOff));

                } else {
                    wifiManager.setWifiEnabled(true);
                    wifiText.setText(getString(R.string.turnOn));

                }
            }
        });

        // Add bluetooth changer
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // A null default adapter means the device has no Bluetooth.
                    if (bluetoothAdapter == null) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.Device_does_not_support_Bluetooth), Toast.LENGTH_SHORT).show();
                    } else {
                        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                            bluetoothAdapter.disable();
                            bluetoothText.setText(getString(R.string.turnOff));
                        } else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                            bluetoothAdapter.enable();
                            bluetoothText.setText(getString(R.string.turnOn));
                        } else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                            bluetoothAdapter.enable();
                            bluetoothText.setText(getString(R.string.turnOn));
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

        });
        // update text
        lockText.setText(String.valueOf(PrefStore.with(getActivity()).readInt("is_OptimizeLockScreen", 15)));

        lockScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Steps the timeout by 15 seconds and wraps after 60: 15, 30, 45, 60, then 75
                // exceeds 60 and becomes 15.
                int valueTimeout = PrefStore.with(getActivity()).readInt("is_OptimizeLockScreen", 15) + 15;

                if (valueTimeout > 60) {
                    valueTimeout = 15;
                }

                PrefStore.with(getActivity()).writeInt("is_OptimizeLockScreen", valueTimeout);
                lockText.setText(String.valueOf(valueTimeout) + "s");
                // Re-reads the value just written and converts seconds to milliseconds, so 45
                // becomes 45000.
                int time_out = PrefStore.with(getActivity()).readInt("is_OptimizeLockScreen", 15) * 1000;
                try {
                    // Throws SecurityException without permission to write system settings; the
                    // stored and displayed value has already changed.
                    Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, time_out);
                } catch (SecurityException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    private void openSettings() {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Passing a null receiver returns the current sticky battery intent without registering
     * anything. The level picks an hour band with a random minute part: 45 percent gives 7 hours
     * and 0 to 58 minutes. Levels outside 0 to 100, including the -1 default, leave 0 hours and 0
     * minutes. The result is shown, stored as the countdown targets and followed by
     * getSmartBatery.
     */
    public void getBatteryRemain() {
        Random rand = new Random();
        int min = 0, hour = 0;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        batteryIntent = getActivity().registerReceiver(null, ifilter);
        batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        if (batteryLevel < 5 && batteryLevel >= 0) {
            hour = 0;
            min = rand.nextInt(60);
        } else {
            if (batteryLevel <= 10 && batteryLevel >= 5) {
                hour = 1;
                min = rand.nextInt(30);
            } else {
                if (batteryLevel <= 20 && batteryLevel > 10) {
                    hour = 3;
                    min = rand.nextInt(50);
                } else {
                    if (batteryLevel <= 30 && batteryLevel > 20) {
                        hour = 5;
                        min = rand.nextInt(50);
                    } else {
                        if (batteryLevel <= 60 && batteryLevel > 30) {
                            hour = 7;
                            min = rand.nextInt(59);
                        } else {
                            if (batteryLevel <= 80 && batteryLevel > 60) {
                                hour = 12;
                                min = rand.nextInt(50);
                            } else {
                                if (batteryLevel <= 90 && batteryLevel > 80) {
                                    hour = 15;
                                    min = rand.nextInt(50);
                                } else {
                                    if (batteryLevel <= 100 && batteryLevel > 90) {
                                        hour = 22;
                                        min = rand.nextInt(50);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The minutes text must parse as an int. If the random minutes are below the shown value
        // they are added to it, and a sum of 60 or more carries one hour: 10 plus 55 gives 65,
        // which becomes 22 + 5 = 27 minutes and one more hour.
        if (min < Integer.parseInt(minsText.getText().toString())) {
            min += Integer.parseInt(minsText.getText().toString());
            if (min >= 60) {
                int extraMinutes = min - 60;

                min = 22 + extraMinutes;
                hour += 1;
            }
        }

        hoursText.setText(String.valueOf(hour));

        // Zero-pads single digits, so 7 is shown as 07; the stored value below stays unpadded.
        if (min < 10) {
            minsText.setText("0" + min);
        } else {
            minsText.setText(String.valueOf(min));
        }

        // These strings are the targets remainTask and minuteTask parse on every run.
        PrefStore.with(getActivity()).write("timeHoursRemain", String.valueOf(hour));
        PrefStore.with(getActivity()).write("timeMinsRemain", String.valueOf(min));

        // remainTask then overwrites the hour text with its own counter, starting from
        // hoursRemain.
        handler.postDelayed(remainTask, 0);
        getSmartBatery();
    }

    public void getSmartBatery() {
        Random rand = new Random();
        int randUse = 0;
        // nextInt(2) yields only 0 or 1, so only the second block below assigns randUse.
        int randHour = rand.nextInt(2);

        if (randHour == 2) {
            randUse = rand.nextInt(10);
        }

        if (randHour <= 1) {
            // Values under 20 are lifted by 20, so randUse ends between 20 and 58: a draw of 7
            // with hour 1 stores 1H 27MIN.
            randUse = rand.nextInt(59);
            if (randUse < 20) {
                randUse += 20;
            }
        }

        String smartBatteryTime = String.valueOf(randHour) + "H " + String.valueOf(randUse) + "MIN";

        PrefStore.with(getActivity()).write("smartBatery", smartBatteryTime);
        smartSaveText.setText(smartBatteryTime);
        // Shows the value read back from PrefStore, the same string written just above.
        smartSaveText.setText(PrefStore.with(getActivity()).read("smartBatery"));
    }

    /**
     * If registerReceiver throws, batteryIntent keeps its earlier value. The image is chosen by
     * band: 0 to 30, 31 to 60, 61 to 90, and anything else, including a missing level of -1, gets
     * the full-battery image.
     */
    private void updateBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        try {
            batteryIntent = getActivity().registerReceiver(null, ifilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        batteryPercentText.setText(String.valueOf(batteryLevel) + "%");

        // Update battery level to match battery image selection
        if (batteryLevel >= 0 && batteryLevel <= 30)
            batteryImage.setImageResource(R.drawable.ic_battery_active_30);
        else {
            if (batteryLevel > 30 && batteryLevel <= 60)
                batteryImage.setImageResource(R.drawable.ic_battery_active_60);
            else {
                if (batteryLevel > 60 && batteryLevel <= 90)
                    batteryImage.setImageResource(R.drawable.ic_battery_active_80);
                else {
                    batteryImage.setImageResource(R.drawable.ic_battery_active_100);
                }
            }
        }
    }

    // Update current pager indicator
    private void updateIndicator(int position) {

        // On Lollipop and later the two dots swap highlight for pages 0 and 1, and any other
        // position leaves them as they are. Below Lollipop the pager has at most one page, so the
        // second dot is hidden and only the first is toggled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (position == 0) {
                rotationIndicator.setBackgroundResource(R.drawable.indicator_cyan);
                batteryIndicator.setBackgroundResource(R.drawable.indicator_white);
            } else {
                if (position == 1) {
                    rotationIndicator.setBackgroundResource(R.drawable.indicator_white);
                    batteryIndicator.setBackgroundResource(R.drawable.indicator_cyan);
                }
            }
        } else {
            batteryIndicator.setVisibility(View.GONE);
            if (position == 0) {
                rotationIndicator.setBackgroundResource(R.drawable.indicator_cyan);
            } else {
                rotationIndicator.setBackgroundResource(R.drawable.indicator_white);
            }
        }
    }

    /**
     * Only on Android M and later. The two checks are independent, so both dialogs can be shown
     * one over the other; each OK button shows a custom toast and opens the matching system
     * settings screen.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.message_title));
                builder.setIcon(R.drawable.c0);
                builder.setMessage(getString(R.string.setting_message));
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        LayoutInflater inflater1 = getActivity().getLayoutInflater();
                        View layout1 = inflater1.inflate(R.layout.toast_layout, null);
                        Toast toast1 = new Toast(getContext());
                        toast1.setDuration(Toast.LENGTH_LONG);
                        toast1.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast1.setView(layout1);
                        toast1.show();

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system screen open on this app's own
                        // write-settings toggle.
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));

                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(getString(R.string.dismiss),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
            // Shown when PermissionHelper.checkOpsPermission returns false; its OK button opens
            // the usage access settings list.
            if (!PermissionHelper.checkOpsPermission(getContext())){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.message_title));
                builder.setIcon(R.drawable.c0);
                builder.setMessage(getString(R.string.setting_access_message));
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        LayoutInflater inflater1 = getActivity().getLayoutInflater();
                        View layout1 = inflater1.inflate(R.layout.toast_layout_access, null);
                        Toast toast1 = new Toast(getContext());
                        toast1.setDuration(Toast.LENGTH_LONG);
                        toast1.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast1.setView(layout1);
                        toast1.show();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);

                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(getString(R.string.dismiss),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Also fetches the WifiManager that the Wi-Fi click listener uses, so it must run before
     * setupListeners.
     */
    @SuppressLint("WifiManagerLeak")
    private void updateWifiState() {
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            wifiText.setText(getString(R.string.turnOn));
        } else {
            wifiText.setText(getString(R.string.turnOff));
        }
    }

    /**
     * Called from onCreateView and from both receivers. The order matters: the option layout is
     * replaced first, bindViews then points the fields at the new views, the labels are refreshed,
     * and setupListeners attaches to those same views.
     */
    private void setupView(View rootView) {
        optionView.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        optionView.addView(inflater.inflate(R.layout.layout_option_view, null));

        bindViews(rootView);

        //update wifi state
        updateWifiState();

        //update bluetooth
        updateBluetoothText();

        //update brightness
        updateBrightnessText();

        setupListeners();
    }

    /**
     * Labels by raw band: 20 to 90 shows 1%, 90 to 189 shows 50%, 190 to 255 shows 100%, matching
     * the levels the brightness button writes (30, 132, 240). setupListeners later replaces this
     * text with a computed percentage.
     */
    private void updateBrightnessText() {
        try {
            float currentBrightness = Settings.System.getInt(FacebookSdk.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

            if (currentBrightness >= 20 && currentBrightness <= 90)
                brightnessText.setText("1%");
            else if (currentBrightness >= 90 && currentBrightness < 190)
                brightnessText.setText("50%");
            else if (currentBrightness >= 190 && currentBrightness <= 255)
                brightnessText.setText("100%");

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void updateBluetoothText() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The toast repeats on every rebuild on a device without Bluetooth.
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), "Device does not support Bluetooth", Toast.LENGTH_SHORT).show();
        } else {
            // Transitional states match neither branch and leave the label as it was.
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                bluetoothText.setText(getString(R.string.turnOn));
            } else {
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    bluetoothText.setText(getString(R.string.turnOff));
                }
            }
        }
    }

    /**
     * The network state is read once when the adapter is built. Connected on Lollipop or later
     * gives two pages, the network page then the default page; disconnected on Lollipop or later
     * gives one default page; connected below Lollipop gives one default page; disconnected below
     * Lollipop gives a count of zero.
     */
    private class StatusPagerAdapter extends FragmentStatePagerAdapter {
        private final boolean isConnected = NetworkUtil.checkNetworkAvailable(getActivity());

        public StatusPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Determine current fragment based on API level and network availability
            if (isConnected) {
                // On Lollipop and later, positions other than 0 and 1 leave fragment null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    switch(position) {
                        case 0:
                            fragment = new NetworkPageFragment();
                            break;
                        case 1:
                            fragment = new DefaultPageFragment();
                            break;
                    }
                } else {
                    fragment = new DefaultPageFragment();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    switch(position) {
                        case 0:
                            fragment = new DefaultPageFragment();
                            break;
                        case 1:
                            fragment = new NetworkPageFragment();
                            break;
                    }
                } else {
                    fragment = new DefaultPageFragment();
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            int nCount = 0;

            // Determine current fragment count based on API level and network availability
            if (isConnected) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    nCount = 2;
                } else {
                    nCount = 1;
                }
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    nCount = 1;
                }
            }
            return nCount;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-finds the container from the view kept since onCreateView.
        optionView = rootView.findViewById(R.id.ll_optionview);
        // Any earlier receivers are unregistered before new ones are created, so repeated resumes
        // do not leave several registrations; a failure to unregister is logged.
        try {
            if (bluetoothReceiver != null) {
                getActivity().unregisterReceiver(bluetoothReceiver);
            }
        } catch (Exception e) {
            Log.e("bluetoothreceiver ", e.toString());
        }
        try {
            if (wifiReceiver != null) {
                getActivity().unregisterReceiver(wifiReceiver);
            }
        } catch (Exception e) {
            Log.e("wifi receiver ", e.toString());
        }

        // create wifi receiver and register
        wifiReceiver = new BatteryWIFIReceiver();
        getActivity().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

        // create blueooth receiver and register
        bluetoothReceiver = new BatteryBluetoothReceiver();
        getActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    }

    // wifi receiver
    public class BatteryWIFIReceiver extends BroadcastReceiver {
        /**
         * Logs the reported state, then rebuilds the whole view whatever the action or state, so
         * one toggle that passes through enabling and enabled triggers two rebuilds.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // The Integer.MIN_VALUE default matches no case, so a missing extra only skips the
                // log before the rebuild.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, Integer.MIN_VALUE);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.e("wifi state: ", "STATE_OFF");
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        Log.e("wifi state: ", "STATE_TURNING_ON");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.e("wifi state: ", "STATE_ON");
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        Log.e("wifi state: ", "STATE_TURNING_OFF");
                        break;
                }
            }
            setupView(rootView);
        }
    }

    // bluetooth receiver
    public class BatteryBluetoothReceiver extends BroadcastReceiver {
        /**
         * Same pattern as the Wi-Fi receiver: logs the state, then rebuilds the whole view on
         * every broadcast it gets.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e("Bluetooth state: ", "STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.e("Bluetooth state: ", "STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e("Bluetooth state: ", "STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e("Bluetooth state: ", "STATE_TURNING_OFF");
                        break;
                }
            }
            setupView(rootView);
        }

    }

    /**
     * All minuteTask chains share one Runnable object, so a single removeCallbacks clears every
     * chain; the receivers are then unregistered, with failures logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(refreshLoop);
        handler.removeCallbacks(remainTask);
        handler.removeCallbacks(minuteTask);

        try {
            if (bluetoothReceiver != null) {
                getActivity().unregisterReceiver(bluetoothReceiver);
            }
        } catch (Exception e) {
            Log.e("bluetooth receiver ", e.toString());
        }

        try {
            if (wifiReceiver != null) {
                getActivity().unregisterReceiver(wifiReceiver);
            }
        } catch (Exception e) {
            Log.e("wifi receiver ", e.toString());
        }

    }
}
