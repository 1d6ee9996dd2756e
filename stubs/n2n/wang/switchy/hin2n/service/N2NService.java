/*
 * Stand-in for the n2n VPN edge library's service: the real one runs a native edge that joins the
 * supernode's community through a tap device. This one lets the app's code run: once started it
 * reports CONNECTING and CONNECTED through the "n2n_status_update" broadcast and writes the tunnel
 * log the app reads, with a tap address in the loopback range 127.0.0.0/8 derived from the
 * community and the MAC, so that the addresses the server hands round are reachable on this machine.
 */
package wang.switchy.hin2n.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import wang.switchy.hin2n.model.EdgeStatus;
import wang.switchy.hin2n.model.N2NSettingInfo;

public class N2NService extends VpnService {
    public static N2NService INSTANCE;

    private EdgeStatus.RunningStatus currentStatus = EdgeStatus.RunningStatus.DISCONNECT;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        INSTANCE = this;
        Bundle setting = intent == null ? null : intent.getBundleExtra("Setting");
        N2NSettingInfo info = setting == null ? null : setting.getParcelable("n2nSettingInfo");
        if (info == null) {
            stop(null);
            return START_NOT_STICKY;
        }
        report(EdgeStatus.RunningStatus.CONNECTING);
        // The edge comes up after the CONNECTING report has gone out, as a real one takes a moment.
        new Handler(Looper.getMainLooper()).post(() -> connect(info));
        return START_NOT_STICKY;
    }

    private void connect(N2NSettingInfo info) {
        try (FileWriter log = new FileWriter(new File(getExternalFilesDir("log"), "n2n_v3.log"))) {
            log.write("edge: community " + info.getCommunity() + ", supernode " + info.getSuperNode() + "\n");
            log.write("Created local tap device IP: " + tapAddress(info) + ", Mask: 255.0.0.0, MAC: " + info.getMacAddr() + "\n");
        } catch (IOException e) {
            report(EdgeStatus.RunningStatus.DISCONNECT);
            return;
        }
        report(EdgeStatus.RunningStatus.CONNECTED);
    }

    /** 127.c.m.n: c from the community, m and n from the MAC's last two bytes (n never 0 or 255). */
    static String tapAddress(N2NSettingInfo info) {
        String[] mac = String.valueOf(info.getMacAddr()).split(":");
        int community = Math.floorMod(String.valueOf(info.getCommunity()).hashCode(), 256);
        int m = mac.length == 6 ? Integer.parseInt(mac[4], 16) : 0;
        int n = mac.length == 6 ? Integer.parseInt(mac[5], 16) : 0;
        return "127." + community + "." + m + "." + (n % 254 + 1);
    }

    private void report(EdgeStatus.RunningStatus status) {
        currentStatus = status;
        Intent intent = new Intent("n2n_status_update").setPackage(getPackageName());
        intent.putExtra("status", status.name());
        sendBroadcast(intent);
    }

    public EdgeStatus.RunningStatus getCurrentStatus() {
        return currentStatus;
    }

    public void stopEdge() {
        if (currentStatus != EdgeStatus.RunningStatus.DISCONNECT) {
            report(EdgeStatus.RunningStatus.DISCONNECT);
        }
    }

    public void stop(Runnable onStopped) {
        stopEdge();
        INSTANCE = null;
        stopSelf();
        if (onStopped != null) {
            onStopped.run();
        }
    }

    @Override
    public void onDestroy() {
        if (INSTANCE == this) {
            INSTANCE = null;
        }
        super.onDestroy();
    }
}
