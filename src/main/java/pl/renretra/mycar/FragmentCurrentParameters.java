/*
 * Shows a vehicle's live status: the dashboard gauges, the driver, the address, the signal levels
 * and when the data was last updated. onCreateView inflates the layout once and keeps the views in
 * fields. onResume starts a one-second Timer whose task posts UpdateRunnable to the main-thread
 * Handler, and onPause cancels it. On every sixth tick the runnable fetches a MinStatus and
 * redraws only the fields that differ from CurrentStatus. Alarm taps on CarStatus send
 * start/stop-notify requests, and their results come back through DataRequestResult.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.customviews.CarStatus;
import pl.renretra.mycar.customviews.DashBoard;
import pl.renretra.mycar.customviews.GPSnGSMSignal;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.MinStatus;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.StartStopNotify;
import pl.renretra.mycar.objects.VehicleStatus;

public class FragmentCurrentParameters extends Fragment implements IDataRequestResult {
    private View fragmentLayout;

    private TextView log;


    private DashBoard dashboard;
    private CarStatus carstatus;

    private GPSnGSMSignal GPSGSMSignal;
    private ImageView Photo;
    private TextView TextAddress;
    private TextView TextDriverName;
    private TextView UpdateDate;
    private TextView UpdateTime;
    private TextView UpdateDesc;
    private ImageView UpdateClock;
    private ImageView UpdateCalendar;

    /**
     * The last status that was drawn, used as the baseline for change detection. It is replaced
     * only after a status with a new Time has been drawn.
     */
    public MinStatus CurrentStatus = new MinStatus();
    private SyncSpinner SyncDialog;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment. Timer callbacks
     * run on a background thread and post here, so view updates happen on that looper.
     */
    private Handler MainHandler = new Handler();

    /**
     * Each call moves the tick count on by one. It does not force a fetch, because UpdateRunnable
     * fetches only when TimerTick passes 5.
     */
    public void UpdateParameters() {
        MainHandler.post(UpdateRunnable);
    }

    /**
     * Turns a device time, in seconds counted from the base instant set by cal.set, into epoch
     * milliseconds. The 1000L multiply happens in long arithmetic, so large second counts do not
     * overflow int.
     */
    public long FromMyCarToUTC(int time) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(2000, 0, 1, 0, 0, 0);
        cal.setTimeZone(TimeZone.getDefault());
        cal.setTimeInMillis(cal.getTimeInMillis() + (time * 1000L));
        return cal.getTimeInMillis();
    }

    private Timer ParametersTimer;
    /**
     * Runs on the main thread for each timer tick. It refreshes the ignition timer on every tick
     * and pulls a new status on every sixth tick.
     */
    private Runnable UpdateRunnable = new Runnable() {
        // These formatters are reused across ticks. That is fine here because the runnable only
        // runs on the handler's single thread.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());



        @Override
        public void run() {
            // An IngTime of 0 means no ignition-change time has been seen yet. Otherwise the timer
            // shows the elapsed seconds, for example now 1000 minus IngTime 940 gives 60.
            if (IngTime > 0) {
                carstatus.SetTimer(MToMyCarTime(Calendar.getInstance().getTime()) - IngTime);
            }
            TimerTick++;

            // The count goes 1 to 6 and a fetch happens at 6, about every six seconds. onResume
            // sets it to 5, so the very first tick fetches at once.
            if (TimerTick > 5) {
                TimerTick = 0;
                MinStatus status;
                DataRequest dr = DataRequest.GetMinStatus();
                // The result is read synchronously. A failed or null result returns early with
                // TimerTick already reset to 0, so the next attempt comes six ticks later and the
                // sync spinner stays visible.
                if (dr.GetState() == DataRequest.RequestState.Ok) {
                    status = (MinStatus)dr.GetResult();
                } else {
                    return;
                }

                if (status == null) {
                    return;
                }

                if (SyncDialog.isShowing()) {
                    SyncDialog.dismiss();
                }
                if (status.ResultCode == VehicleStatus.StatusResultCode.OK) {
                    // A status with an unchanged Time is treated as a repeat and skipped entirely,
                    // and CurrentStatus is left as it was.
                    if (CurrentStatus.Time != status.Time) {
                        if (CurrentStatus.Speed != status.Speed) {
                            dashboard.SetSpeed(status.Speed);
                        }
                        if (CurrentStatus.Rotation != status.Rotation) {
                            dashboard.SetEngSpeed(status.Rotation);
                        }
                        if (CurrentStatus.Voltage != status.Voltage) {
                            dashboard.SetVoltageLevel((float) status.Voltage);
                        }
                        // The limit is re-evaluated only when SpeedLimit changes. A change in
                        // State alone does not switch between 0 and the real limit.
                        if (CurrentStatus.SpeedLimit != status.SpeedLimit) {
                            if (status.State != VehicleStatus.VehicleState.Move) {
                                dashboard.SetLimit(0);
                            } else {
                                dashboard.SetLimit(status.SpeedLimit);
                            }
                        }
                        // The driver lookup runs only when the RFID or the driver id changes. If
                        // the cache lookup fails, the name and photo keep their old values, but
                        // the click listener is still replaced.
                        if (CurrentStatus.RFID != status.RFID || CurrentStatus.IdDriver != status.IdDriver) {
                            if (status.IdDriver >= 0 || status.RFID > 0) {
                                Person driver;
                                DataRequest drPerson =  DataRequest.GetPersonFromCache(status.IdDriver, status.RFID);
                                if (drPerson.GetState() == DataRequest.RequestState.Ok) {
                                    driver = (Person) drPerson.GetResult();
                                } else {
                                    driver = null;
                                }

                                if (driver != null) {
                                    TextDriverName.setText(driver.GetFullName());
                                    // Avatar choice: no positive ID but a positive RFID gives the
                                    // RFID avatar; ID 0 with no RFID gives the plain default;
                                    // anything else uses the driver's own picture.
                                    if (driver.ID <= 0 && driver.RFID > 0) {
                                        Photo.setImageResource(R.drawable.default_avatar_mac);
                                    } else if (driver.ID == 0 && driver.RFID <= 0) {
                                        Photo.setImageResource(R.drawable.default_avatar);
                                    } else {
                                        Photo.setImageBitmap(driver.GetPicture());
                                    }
                                }
                                // The driver is copied into a final local so the click listener
                                // can capture it. If it is null, a tap only logs the click.
                                final Person fper = driver;
                                Photo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DiagnosticActivity.Klik("2305");
                                        if (fper != null) {
                                            ((MainActivity) getActivity()).ReplaceFragment(new PersonFragmentDetails(fper), true, true);

                                        }
                                    }
                                });
                            } else {
                                TextDriverName.setText(R.string.text_no_driver);
                                Photo.setImageBitmap(null);
                            }


                        }
                        TextAddress.setText(status.GetAddress());

                        Date update = new Date(FromMyCarToUTC(status.Time));

                        // data older than 5 minutes is highlighted
                        boolean UpdateAlert = (APIUtil.ToMyCarTime(Calendar.getInstance().getTime()) - status.Time) > 300;
                        SetUpdateColors(UpdateAlert);

                        UpdateDate.setText(dateFormatter.format(update));
                        UpdateTime.setText(timeFormatter.format(update));

                        // State, signal levels and IngTime are applied only for a status that
                        // passed both the OK check and the new-Time check.
                        carstatus.SetVehicleStatus(status.State, status.SSNotifyState);
                        GPSGSMSignal.SetGPSSignalLevel(status.Satellites);
                        GPSGSMSignal.SetGSMSignalLevel(status.GSMLevel);
                        IngTime = status.IgnChTime;
                        // Storing the status here makes the next fetch compare against it. The
                        // compare-then-draw checks above only work because this happens last.
                        CurrentStatus = status;
                    }

                }
            }
        }

        // A stale update is drawn in a fixed red; otherwise the text uses the blue colour
        // resource. The three labels and both icons are recoloured together.
        private void SetUpdateColors(boolean UpdateAlert) {
            int color;
            if (UpdateAlert) {
                color = Color.rgb(250,90,90);
            } else {
                color = getResources().getColor(R.color.blue);
            }
            // SRC_IN keeps each icon's alpha shape and fills it with the solid colour.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            UpdateDate.setTextColor(color);
            UpdateTime.setTextColor(color);
            UpdateDesc.setTextColor(color);
            UpdateClock.setColorFilter(filter);
            UpdateCalendar.setColorFilter(filter);

        }

    };
    /**
     * Shared between UpdateRunnable and onResume; both only touch it on the main thread.
     */
    int TimerTick = 5;
    /**
     * The ignition-change time, on the same seconds scale as MToMyCarTime, taken from the last
     * drawn status.
     */
    int IngTime = 0;






    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This relies on onCreateView having already assigned carstatus. It shows the state held
        // in CurrentStatus until the first fetch arrives.
        carstatus.SetVehicleStatus(CurrentStatus.State, CurrentStatus.SSNotifyState);
    }


    @Override
    public void onResume() {
        // A fresh MinStatus makes the next fetched status compare against a new baseline, so its
        // differing fields are redrawn after a pause.
        CurrentStatus = new MinStatus();
        // A cancelled Timer cannot schedule again, so a new one is made on each resume.
        ParametersTimer = new Timer();
        TimerTick = 5;
        dashboard.Reset();
        // The task starts immediately and repeats every 1000 ms. It only posts the runnable,
        // keeping view work off the timer thread.
        ParametersTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UpdateParameters();
            }
        }, 0L, 1000L);
        super.onResume();

    }


    /**
     * Returns whole seconds from the base instant set by cal.set in the default time zone; this is
     * the scale used for IngTime.
     */
    public int MToMyCarTime(Date dt) {
        Calendar cal = Calendar.getInstance();
        cal.set(2000, 0, 1, 0, 0,0);
        return  (int)((dt.getTime()-cal.getTimeInMillis())/1000);
    }

    @Override
    public void onPause() {
        // cancel stops further runs and purge drops the cancelled task. Runnables that were
        // already posted to MainHandler may still run once.
        if (ParametersTimer != null) {
            ParametersTimer.cancel();
            ParametersTimer.purge();
            ParametersTimer = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout, its view fields, the listeners and the sync spinner are set up only on the
        // first call. On later calls the cached layout is detached from its old parent, because a
        // view that still has a parent cannot be added to a new container.
        if (fragmentLayout == null) {
            fragmentLayout = inflater.inflate(R.layout.fragment_current_parameters, container, false);
            log = (TextView) fragmentLayout.findViewById(R.id.info);

            if (dashboard == null) {
                dashboard = (DashBoard) fragmentLayout.findViewById(R.id.dashBoard1);
            }
            if (carstatus == null) {
                carstatus = (CarStatus) fragmentLayout.findViewById(R.id.carStatus1);


                // A tap on the alarm only sends a request. The alarm display is toggled later in
                // DataRequestResult, once the server returns OK.
                carstatus.setOnAlarmChanged(new CarStatus.OnAlarmChanged() {
                    @Override
                    public void AlarmChanged(boolean isAlarmOn, CarStatus.Status currentStatus) {
                        // With the alarm on, a tap turns notification off. With it off, a stopped
                        // car asks to be told about a start and a running car asks to be told
                        // about a stop. Other states only log the click.
                        if (isAlarmOn) {
                            DiagnosticActivity.Klik("2303");
                            DataRequest.DisableStartStopNotify(FragmentCurrentParameters.this);
                        } else {
                            switch (currentStatus) {
                                case Stop:
                                    DiagnosticActivity.Klik("2301");
                                    DataRequest.EnableStartStopNotify(StartStopNotify.GetNotifyState(StartStopNotify.StartStopNotifyState.NotifySTART),FragmentCurrentParameters.this);
                                    break;
                                case Run:
                                    DiagnosticActivity.Klik("2302");
                                    DataRequest.EnableStartStopNotify(StartStopNotify.GetNotifyState(StartStopNotify.StartStopNotifyState.NotifySTOP),FragmentCurrentParameters.this);
                                    break;
                                default:
                                    DiagnosticActivity.Klik("2307");
                                    break;
                            }
                        }
                    }
                });
            }
            if (GPSGSMSignal == null) {
                GPSGSMSignal = (GPSnGSMSignal) fragmentLayout.findViewById(R.id.gPSnGSMSignal);
            }
            if (TextDriverName == null) {
                TextDriverName = (TextView) fragmentLayout.findViewById(R.id.label_name);
            }
            if (TextAddress == null) {
                TextAddress = (TextView) fragmentLayout.findViewById(R.id.label_address);
                // selected state lets the address scroll as a marquee
                TextAddress.setSelected(true);
            }
            if (Photo == null) {
                Photo = (ImageView) fragmentLayout.findViewById(R.id.avatar_image);
            }
            View map = fragmentLayout.findViewById(R.id.map);
            View label_address = fragmentLayout.findViewById(R.id.label_address);
            label_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiagnosticActivity.Klik("2306");
                    ((MainActivity)getActivity()).ReplaceFragment(new FragmentCurrentPosition(), true, false);

                }
            });
            map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiagnosticActivity.Klik("2306");
                    ((MainActivity)getActivity()).ReplaceFragment(new FragmentCurrentPosition(), true, false);
                }
            });


            UpdateDate = (TextView) fragmentLayout.findViewById(R.id.current_params_update_date);
            UpdateTime = (TextView) fragmentLayout.findViewById(R.id.current_params_update_time);
            UpdateDesc = (TextView) fragmentLayout.findViewById(R.id.current_params_update_desc);
            UpdateClock = (ImageView) fragmentLayout.findViewById(R.id.current_params_update_clock);
            UpdateCalendar = (ImageView) fragmentLayout.findViewById(R.id.current_params_update_calendar);



            // The spinner is dismissed by UpdateRunnable on the first fetch that returns a
            // non-null status.
            SyncDialog = new SyncSpinner(getActivity());
            SyncDialog.show();


        } else if (fragmentLayout.getParent() != null) {
            ((ViewGroup) fragmentLayout.getParent()).removeView(fragmentLayout);
        }

        return fragmentLayout;
    }

    @Override
    public void DataRequestResult(DataRequest request) {
        // A failed request or a null result shows the generic no-connection alert, whatever the
        // request type.
        if (request.GetState() == DataRequest.RequestState.Error || request.GetResult()== null) {
            Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection,null);
        } else {
            switch (request.GetType()) {
                case EnableStartStopNotify:
                    StartStopNotify startStopNotify2 = (StartStopNotify) request.GetResult();
                    if (startStopNotify2 != null) {
                        if(startStopNotify2.ResultCode == StartStopNotify.StartStopNotifyResultCode.OK) {
                            // After enabling notification, UpdateParameters posts one extra tick
                            // so the status can be refreshed sooner.
                            carstatus.ToggleAlarm();
                            UpdateParameters();
                        } else {
                            Msg.ShowSimpleAlert(getActivity(), startStopNotify2.ResultCode.GetMessage());
                        }
                    }
                    break;
                case DisableStartStopNotify:
                    StartStopNotify startStopNotify = (StartStopNotify) request.GetResult();
                    if (startStopNotify != null) {
                        if(startStopNotify.ResultCode == StartStopNotify.StartStopNotifyResultCode.OK) {
                            carstatus.ToggleAlarm();
                        } else {
                            Msg.ShowSimpleAlert(getActivity(), startStopNotify.ResultCode.GetMessage());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gives DataRequest the host activity through IDataRequestResult; getActivity returns null
     * while the fragment is detached.
     */
    @Override
    public Activity GetActivity() {
        return getActivity();
    }
}
