// Stand-in for Baidu location SDK's LocationClient: the device's last known location and its address, through Android's LocationManager and Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class LocationClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private BDAbstractLocationListener listener;
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        this.listener = listener;
    }

    /**
     * 在后台线程定位并查地址，结果回到主线程交给监听器。
     */
    public void start() {
        started = true;
        new Thread(this::locate).start();
    }

    public void stop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void locate() {
        final BDLocation result = new BDLocation();
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            // Reads only the last known fix of the GPS, network and passive providers, in that
            // order, and never requests a new one, unlike the Baidu SDK, which obtains a fresh
            // location.
            for (int i = 0; i < PROVIDERS.length && location == null; i++) {
                location = manager.getLastKnownLocation(PROVIDERS[i]);
            }
            if (location != null && option.isNeedAddress) {
                List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    result.province = address.getAdminArea();
                    result.city = address.getLocality();
                    result.district = address.getSubLocality();
                }
            }
        } catch (Exception e) {
            // 没有定位权限、没有位置或查不到地址：仍然回调，地址为空
            e.printStackTrace();
        }
        handler.post(() -> {
            if (!started) {
                return;
            }
            if (listener != null) {
                listener.onReceiveLocation(result);
            }
            if (option.scanSpan >= 1000) {
                handler.postDelayed(() -> new Thread(this::locate).start(), option.scanSpan);
            }
        });
    }
}
