/*
 * Turns each Android connectivity broadcast into a single online or offline flag passed to a
 * DataResponseManager.
 */
package com.jaltelor.meetpdc.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jaltelor.meetpdc.localserver.DataResponseManager;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private DataResponseManager dataManager;

    public ConnectivityChangeReceiver(DataResponseManager manager) {
        this.dataManager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
       analyzeStatus(intent);
    }

    private void analyzeStatus(Intent intent){
       Bundle bundle = intent.getExtras();
       // Online requires extras to be present and the noConnectivity extra to be absent or false;
       // extras with noConnectivity=true, or no extras at all, report offline.
       boolean online = (bundle != null) && (!bundle.keySet().contains("noConnectivity") || !bundle.getBoolean("noConnectivity"));
       dataManager.setUpdatedNetworkStatus(online);
    }

}
