/*
 * Finds nearby Wi-Fi networks whose SSID matches "iTek.+" and offers to connect the phone to one
 * of them. CheckNow switches Wi-Fi on if needed, registers a one-shot receiver for scan results
 * and starts a scan. The receiver adds an open configuration for each matching network not yet
 * saved, asks the user whether to connect, then unregisters itself and hides the progress bar. If
 * nothing matches, Wi-Fi is switched back off when it was off before CheckNow. CheckNow must run
 * before the helper methods, since it sets mainWifi.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import pl.renretra.mycar.help.Msg;

public class iTekConnect
{
    Activity mActivity;
    WifiManager mainWifi;
    WifiReceiver receiverWifi;
    List<ScanResult> wifiList;
    /**
     * Rebuilt on each scan result to hold the dialog text.
     */
    StringBuilder sb = new StringBuilder();
    ProgressBar progress;
    /**
     * Wi-Fi state from before CheckNow, used to restore it when no device is found.
     */
    private boolean WiFiEnabled;

    public iTekConnect(Activity activity, ProgressBar progress)
    {
        this.mActivity = activity;
        this.progress = progress;
    }

    public void CheckNow()
    {
        mainWifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);

        WiFiEnabled = mainWifi.isWifiEnabled();

        receiverWifi = new WifiReceiver();
        if (!mainWifi.isWifiEnabled())
            mainWifi.setWifiEnabled(true);

        // The receiver is registered before the scan starts so the results broadcast is not
        // missed.
        mActivity.registerReceiver(receiverWifi, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mainWifi.startScan();
        if (progress != null)
            progress.setVisibility(View.VISIBLE);
    }

    private boolean IsOnNetworkList(String network)
    {
        // Saved configurations store SSIDs in double quotes, so "iTek01" is compared as
        // "\"iTek01\"".
        network = "\"" + network + "\"";
        boolean result = false;
        List<WifiConfiguration> list = mainWifi.getConfiguredNetworks();
        for (WifiConfiguration i : list)
        {
            if (i.SSID != null && i.SSID.equals(network))
            {
                result = true;
                break;
            }

        }
        return result;
    }

    private void ConnectToNetwork(String network)
    {
        List<WifiConfiguration> list = mainWifi.getConfiguredNetworks();
        for (WifiConfiguration i : list)
        {
            if (i.SSID != null && i.SSID.equals("\"" + network + "\""))
            {
                // Disconnecting first and enabling with disableOthers set to true makes the chosen
                // network the only enabled one before reconnect.
                mainWifi.disconnect();
                mainWifi.enableNetwork(i.networkId, true);
                mainWifi.reconnect();
                break;
            }

        }
    }

    private void ShowAlert(String text)
    {
        Msg.ShowSimpleAlert(mActivity, text);
    }

    class WifiReceiver extends BroadcastReceiver
    {
        private String network = null;

        // Called when wifi scan results are available
        public void onReceive(Context c, Intent intent)
        {

            sb = new StringBuilder();
            network = null;
            wifiList = mainWifi.getScanResults();
            ArrayList<String> addeds = new ArrayList<String>();
            for (int i = 0; i < wifiList.size(); i++)
            {
                // matches needs the whole SSID to fit: it must start with "iTek" and have at least
                // one more character, and case counts, so "iTek" alone or "itek5" is skipped.
                if (wifiList.get(i).SSID.matches("iTek.+"))
                {
                    // Overwritten on each match, so the last matching SSID is the one used in the
                    // fallback below.
                    network = wifiList.get(i).SSID;
                    if (!IsOnNetworkList(wifiList.get(i).SSID))
                    {
                        // KeyMgmt.NONE saves the network as open, with no password.
                        WifiConfiguration conf = new WifiConfiguration();
                        conf.SSID = "\"" + wifiList.get(i).SSID + "\"";
                        conf.allowedKeyManagement
                                .set(WifiConfiguration.KeyMgmt.NONE);
                        mainWifi.addNetwork(conf);
                        mainWifi.saveConfiguration();
                        addeds.add(wifiList.get(i).SSID);
                    }

                }
            }
            // When several networks were added, their names are appended one after another with no
            // separator, but only the first one is offered for connection.
            if (addeds.size() > 0)
            {
                sb.append(c.getString(R.string.text_device_added));
                for (String s : addeds)
                {
                    sb.append(s);
                }
                sb.append(c.getString(R.string.text_connect));
                final String addesSsid = addeds.get(0);
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                alert.setMessage(sb.toString());
                alert.setPositiveButton(R.string.text_yes,
                        new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                ConnectToNetwork(addesSsid);
                            }
                        });
                alert.setNegativeButton(R.string.text_no, null);
                alert.show();
            }
            else
            {
                // Matching networks that were already saved still get a connect prompt, for the
                // last one found.
                if (network != null)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            mActivity);
                    alert.setMessage(c.getString(R.string.text_device_added)
                            + " " + network + c.getString(R.string.text_connect));
                    alert.setPositiveButton(R.string.text_yes,
                            new DialogInterface.OnClickListener()
                            {

                                public void onClick(DialogInterface dialog,
                                                    int which)
                                {
                                    ConnectToNetwork(network);
                                }
                            });
                    alert.setNegativeButton(R.string.text_no, null);
                    alert.show();
                }
                else
                {
                    ShowAlert(c.getString(R.string.text_no_devices));
                    // Wi-Fi is switched off only when CheckNow had to switch it on.
                    if (!WiFiEnabled && mainWifi.isWifiEnabled())
                        mainWifi.setWifiEnabled(false);
                }

            }

            // Unregistering after the first result makes each CheckNow call handle a single scan
            // result.
            mActivity.unregisterReceiver(receiverWifi);
            if (progress != null)
                progress.setVisibility(View.GONE);
        }

    }

}
