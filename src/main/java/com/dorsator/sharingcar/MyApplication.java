/*
 * Drives a Bluetooth Low Energy link from the application object to a peripheral and sends it a
 * command frame. The application creates one BlueUtils on demand and keeps it so screens can share
 * it. A connect call opens GATT and stores the selection values for the command. Callbacks then
 * run in order: connection, service discovery, enabling notifications, then the descriptor-write
 * callback, which sends the command one second later. The frame goes out as two characteristic
 * writes, 20 bytes and then 15, with the second started from the write callback of the first.
 */
package com.dorsator.sharingcar;

import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.dorsator.sharingcar.util.SendDataUtil;
import com.dorsator.sharingcar.util.XtoX;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The single Application instance holds the process-wide context and the shared BlueUtils.
 */
public class MyApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null if it is called before the application has
     * been created.
     */
    private static Context mContext;
    public BlueUtils blueUtils;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    /**
     * Returns null and shows a toast when the device lacks the BLE system feature. Otherwise it
     * builds a new BlueUtils on the application context, stores it in blueUtils and returns it,
     * replacing any earlier instance.
     */
    public BlueUtils initBlue() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "您的设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            return null;
        } else {
            blueUtils = new BlueUtils(mContext);
            return blueUtils;
        }
    }

    public BlueUtils getBlueUtils() {
        return blueUtils;
    }

    public void setBlueUtils(BlueUtils blueUtils) {
        this.blueUtils = blueUtils;
    }

    public static Context getInstance() {
        return mContext; }

    /**
     * Inner, non-static class: it reads mContext and MyApplication.this.blueUtils, so it exists
     * only alongside its enclosing application.
     */
    class BlueUtils {

        BluetoothGattService service;
        BluetoothGattCharacteristic notifyCharacteristic;
        /**
         * Step marker for the two-part command write: 2 means the first 20 bytes were written and
         * the next successful write callback must send data3, and 3 means both parts have been
         * sent.
         */
        int sendindex=2;
        Handler handler;
        Handler nHandler;
        BluetoothDevice device;
        /**
         * These values match BluetoothProfile.STATE_*, which is why the GATT callback can compare
         * newState with them.
         */
        public static final int STATE_DISCONNECTED = 0;
        public static final int STATE_CONNECTING = 1;
        public static final int STATE_CONNECTED = 2;
        public static final int STATE_DISCONNECTING = 3;
        private BluetoothAdapter.LeScanCallback callback;
        private BluetoothGatt mGatt;
        private BluetoothGattCharacteristic mWriteCharecteritic;
        private BluetoothGattCharacteristic mtuCharacter;
        private int credit = 10;
        /**
         * Starts at 20 and is replaced by the negotiated MTU only when onMtuChanged reports
         * success.
         */
        private int mmtu = 20;
        public boolean mScanning;
        public int mConnectionState = STATE_DISCONNECTED;
        String my_uuid = "00001101-0000-1000-8000-00805F9B34FB";
        private int type = 0;
        /**
         * Remembered by connect so a later call with the same address can reuse mGatt; cleared to
         * "" when the callback reports a disconnect.
         */
        private String mBluetoothDeviceAddress = "";
        /**
         * Set to 1 once onServicesDiscovered has picked the characteristics and started the
         * notification subscription.
         */
        private int index = 0;
        private String selectName = "";
        private int selectValue = 0;
        private String selectNumber = "";
        /**
         * Passed to connectGatt, so every connection event, discovery result and write completion
         * for mGatt arrives here, on a binder thread rather than the main thread.
         */
        private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // On connect it starts service discovery, which leads to onServicesDiscovered and
                // then the descriptor write that sends the command.
                if (newState == STATE_CONNECTED) {
                    System.out.println("连接成功");
                    mGatt.discoverServices();
                    mConnectionState = STATE_CONNECTED;
                } else if (newState == STATE_DISCONNECTED) {
                    System.out.println("连接断开");
                    mConnectionState = STATE_DISCONNECTED;
                    mBluetoothDeviceAddress = "";
                } else if (newState == STATE_DISCONNECTING) {
                    System.out.println("连接断开中");
                    mConnectionState = STATE_DISCONNECTING;
                } else if (newState == STATE_CONNECTING) {
                    System.out.println("连接中");
                    mConnectionState = STATE_CONNECTING;
                }

            }

            // Helper that is not an override; it returns false without writing when no GATT
            // connection has been opened yet.
            public boolean writeCharacteristic(BluetoothGattCharacteristic characteristics) {
                boolean status = false;
                if (mGatt != null) {
                    System.out.println("开始写入");
                    status = mGatt.writeCharacteristic(characteristics);
                }
                return status;
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Stores the callback's gatt so the writes below and the later openclosedoor calls
                // use the connection that discovered these services.
                mGatt = gatt;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    System.out.println("找到服务了");
                    System.out.println(gatt.getServices().toString());
                    List<BluetoothGattService> services = gatt.getServices();
                    for (int i = 0; i < services.size(); i++) {
                        BluetoothGattService gattService = services.get(i);
                        System.out.println("serviceuuid=" + gattService.getUuid());
                        List<BluetoothGattCharacteristic> characteristicslist = gattService.getCharacteristics();
                        for (int n = 0; n < characteristicslist.size(); n++) {
                            System.out.println("canshu" + i + "cide" +
                                    n + "geuuid=" + characteristicslist.get(n).getUuid());
                            System.out.println("properties" + characteristicslist.get(n).getProperties() +
                                    "permision" + characteristicslist.get(n).getPermissions() +
                                    "writetype" + characteristicslist.get(n).getWriteType());
                        }
                    }
                    // Service ff00 carries both characteristics: ff02 takes outgoing writes and
                    // ff01 delivers notifications.
                    service = gatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"));
                    mWriteCharecteritic = service.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
                    notifyCharacteristic = service
                            .getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
                    // This only enables local delivery of notifications to
                    // onCharacteristicChanged; the descriptor write below asks the peripheral to
                    // start sending them.
                    mGatt.setCharacteristicNotification(notifyCharacteristic, true);
                    notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // The standard client characteristic configuration descriptor (0x2902);
                    // ENABLE_NOTIFICATION_VALUE is written to it to subscribe.
                    BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }
                    // Its completion fires onDescriptorWrite, which schedules the door command, so
                    // discovery success leads straight to sending the frame.
                    mGatt.writeDescriptor(descriptor);
                    index = 1;
                } else {
                    Log.w("bluetooth", "onServicesDiscovered received: " + status);
                }
        }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {
                System.out.println("读取到数据" + new String(characteristic.getValue()));
                super.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {

                super.onCharacteristicWrite(gatt, characteristic, status);
                // Only a successful write can advance the two-part send; a failed write is logged,
                // and the second part is not sent.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    System.out.println("写入成功");
                    System.out.println(XtoX.byte2str(characteristic.getValue()));
                    // after the first part was written, send the remaining part
                    if (sendindex == 2) {
                        BluetoothGattService service = gatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"));
                        mWriteCharecteritic = service.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
                        mWriteCharecteritic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        mWriteCharecteritic.setValue(data3);
                        boolean result=mGatt.writeCharacteristic(mWriteCharecteritic);
                        System.out.println("发送三号数据的结果："+result);
                        // Moving to 3 stops the write callback of data3 from sending data3 again.
                        sendindex=3;
                    }
                } else if (status == BluetoothGatt.GATT_FAILURE) {
                    System.out.println("写入失败");
                    System.out.println(new String(characteristic.getValue()));
                } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                    System.out.println("写入权限无效");
                }
            }


            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                System.out.println("数据有变");
                super.onCharacteristicChanged(gatt, characteristic);
                System.out.println(XtoX.byte2str(characteristic.getValue()));

            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                System.out.println("订阅通知" + new String(descriptor.getValue()));
                // nHandler is created in connect on the thread that called it, so openclosedoor()
                // runs 1000 ms later on that thread's Looper rather than on the binder thread.
                nHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openclosedoor();
                    }
                }, 1000);
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    System.out.println("长度设定成功");
                    // Records the negotiated size; a failed negotiation leaves the previous value,
                    // which starts at 20.
                    mmtu = mtu;
                } else {
                    System.out.println("长度设定不成功");
                }
            }
        };
        private BluetoothAdapter adapter;

        private Handler mHandler = null;
        private BluetoothLeScanner scanner;

        /**
         * Uses the default adapter, so getBluetoothLeScanner needs API 21 or later, as the
         * annotation states.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public BlueUtils(Context context) {
            adapter = BluetoothAdapter.getDefaultAdapter();
            mHandler = new Handler();
            scanner = adapter.getBluetoothLeScanner();
            setCallback(callback);
        }
        /**
         * Must be set before openclosedoor() runs; sendmsg calls handler.sendMessage, and a null
         * handler throws a NullPointerException.
         */
        public void setHandler(Handler handler){
            this.handler=handler;
        }
        /**
         * Puts the string into the message Bundle under the key "s", where the receiving handler
         * can read it.
         */
        private void sendmsg(String s){
            Message msg=new Message();
            Bundle b=new Bundle();
            b.putString("s",s);
            msg.setData(b);
            handler.sendMessage(msg);
        }

        /**
         * Takes effect only for later connect calls, because connectGatt reads this field when the
         * connection is created.
         */
        public void setGattCallback(BluetoothGattCallback gattCallback) {
            this.gattCallback = gattCallback;
        }

        public boolean openBLE() {
            return adapter.enable();
        }

        public boolean closeBLE() {
            return adapter.disable();
        }

        /**
         * Acts on the instance stored in the enclosing application's blueUtils field, which
         * initBlue or setBlueUtils assigns; that may not be this instance.
         */
        public void strtscan() {
            MyApplication.this.blueUtils.scanDevice(true);
        }

        public void stopscan() {
            MyApplication.this.blueUtils.scanDevice(false);
        }

        public BluetoothAdapter.LeScanCallback getCallback() {
            return callback;
        }

        /**
         * Enabling also turns the adapter on first. Scan results go to the LeScanCallback last
         * given to setCallback, and the same callback must be passed to stopLeScan to end the
         * scan.
         */
        public void scanDevice(final boolean enable) {
            if (enable) {
                adapter.enable();
                mScanning = true;
                adapter.startLeScan(callback);
            } else {
                mScanning = false;
                adapter.stopLeScan(callback);
            }
        }

        public int getSelectValue() {
            return selectValue;
        }

        public void setSelectValue(int selectValue) {
            this.selectValue = selectValue;
        }

        /**
         * Re-runs discovery only on a live connection. Discovery then re-subscribes, and the
         * descriptor-write callback sends the command with the selectValue stored here. It returns
         * false when there is no connection.
         */
        public boolean discover(int selectValue) {
            this.selectValue = selectValue;
            if (mGatt != null && mConnectionState == STATE_CONNECTED) {
                return mGatt.discoverServices();
            } else
                return false;
        }

        /**
         * The two halves of the last built frame: data2 holds bytes 0–19 and data3 holds bytes
         * 20–34.
         */
        byte[] data2;
        byte[] data3;

        // the command is sent in two writes: 20 bytes first, the remaining 15 after the first write succeeds
        public void openclosedoor(int selectValue) {
            // Same send as openclosedoor() except that it takes the value directly and posts no
            // handler message; it needs a prior connect and a discovered ff00 service on mGatt.
            this.selectValue=selectValue;
            // Nothing is sent while no number was given to connect or the value is 0, for example
            // connect(addr, 0, "A1") followed by this call with 0.
            if (!selectNumber.equals("") && selectValue != 0) {
                byte[]frame=SendDataUtil.sendMessage((byte)35,selectNumber,SendDataUtil.getData(selectValue,""));
                System.out.println(Arrays.toString(frame));
                // The frame must be at least 35 bytes long; a shorter one makes System.arraycopy
                // throw IndexOutOfBoundsException, and bytes after index 34 are dropped.
                data2=new byte[20];
                data3=new byte[15];
                System.arraycopy(frame,0,data2,0,20);
                System.arraycopy(frame,20,data3,0,15);
                // Resetting to 2 arms onCharacteristicWrite so that a successful write of data2
                // sends data3.
                sendindex=2;
                BluetoothGattService service = mGatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"));
                mWriteCharecteritic = service.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
                mWriteCharecteritic.setValue(data2);
                mWriteCharecteritic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // The returned flag only says whether the write was queued; the second half is
                // sent only after onCharacteristicWrite reports GATT_SUCCESS.
                boolean result=mGatt.writeCharacteristic(mWriteCharecteritic);
                System.out.println("发送二号数据的结果："+result);
            }
        }
        /**
         * Called by onDescriptorWrite one second after the subscription succeeds, using the
         * selectValue and selectNumber stored by connect or discover.
         */
        public void openclosedoor() {
            // Notifies the UI handler before the checks, so the message is posted even when no
            // frame is sent.
            sendmsg("s");
            if (!selectNumber.equals("") && selectValue != 0) {
                byte[]frame=SendDataUtil.sendMessage((byte)35,selectNumber,SendDataUtil.getData(selectValue,""));
                System.out.println(Arrays.toString(frame));
                data2=new byte[20];
                data3=new byte[15];
                System.arraycopy(frame,0,data2,0,20);
                System.arraycopy(frame,20,data3,0,15);
                sendindex=2;
                BluetoothGattService service = mGatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"));
                mWriteCharecteritic = service.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
                mWriteCharecteritic.setValue(data2);
                mWriteCharecteritic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                boolean result=mGatt.writeCharacteristic(mWriteCharecteritic);
                System.out.println("发送二号数据的结果："+result);
            }
        }

        /**
         * Closes the GATT client as well as disconnecting it, so a later connect to the same
         * address still finds mGatt non-null.
         */
        public void disconnect() {
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mConnectionState = STATE_DISCONNECTED;
            }
        }


        /**
         * Repeats the notification subscription from onServicesDiscovered, but it takes the
         * characteristic's first descriptor instead of looking one up by UUID. It needs services
         * that have already been discovered on mGatt.
         */
        public void dingyue() {
            service = mGatt.getService(UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"));
            notifyCharacteristic = service
                    .getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
            mGatt.setCharacteristicNotification(notifyCharacteristic, true);
            notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptors().get(0);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            mGatt.writeDescriptor(descriptor);
        }

        /**
         * Stores the selection values used later by the descriptor-triggered command. It creates
         * nHandler on the calling thread, so it must be called from a thread with a Looper.
         */
        public boolean connect(String address, int selectValue, String selectNumber) {
            this.selectValue = selectValue;
            this.selectNumber = selectNumber;
            nHandler=new Handler();
            // The selection values and nHandler are already updated even when it returns false
            // here.
            if (adapter == null || address == null) {
                Log.w("bluetooth", "连接失败，蓝牙地址或适配器错误");
                return false;
            }
            // Reuse applies only to the same address with an existing GATT client. In the
            // CONNECTED or DISCONNECTING state the code falls through and opens a fresh
            // connection.
            if (address != null && address.equals(mBluetoothDeviceAddress)
                    && mGatt != null) {
                if (mConnectionState == STATE_CONNECTING) {
                    Log.d("bluetooth", "已连接");
                    return true;
                } else if (mConnectionState == STATE_DISCONNECTED) {
                    Log.d("bluetooth", "尝试重新连接");
                    // On success it marks the state CONNECTED and starts discovery directly,
                    // without waiting for the connection callback.
                    if (mGatt.connect()) {
                        mConnectionState = STATE_CONNECTED;
                        mGatt.discoverServices();
                        Log.d("bluetooth", "重连成功");
                        return true;
                    } else {
                        Log.d("bluetooth", "连接失败");
                        return false;
                    }
                }
            }
            device = adapter.getRemoteDevice(address);
            if (device == null) {
                Log.w("bluetooth", "连接失败，设备未找到");
                return false;
            }
            // Closing the previous client before connectGatt prevents two GATT clients from
            // delivering callbacks at once.
            if (mGatt != null) {
                mGatt.close();
            }
            // autoConnect is false, so this is a direct connection attempt. It reports through
            // gattCallback and returns true before any connection exists.
            mGatt = device.connectGatt(mContext, false, gattCallback);
            Log.d("bluetooth", "Trying to create a new connection.");
            mBluetoothDeviceAddress = address;
            return true;
        }

        public void setCallback(BluetoothAdapter.LeScanCallback callback) {
            this.callback = callback;
        }

        public BluetoothAdapter getAdapter() {
            return adapter;
        }

        /**
         * A null argument is ignored, so the existing adapter stays in place.
         */
        public void setAdapter(BluetoothAdapter adapter) {
            if (adapter != null)
                this.adapter = adapter;
        }

        /**
         * Background writer that splits a byte array into chunks of at most 20 bytes for the write
         * characteristic. It returns false when no write characteristic has been selected yet.
         */
        class PostTask extends AsyncTask<byte[], Integer, Boolean> {

            @Override
            protected Boolean doInBackground(byte[]... params) {
                Boolean stats = false;
                if (mWriteCharecteritic != null) {
                    System.out.println("开始写入");
                    // A missing or null argument becomes an empty array; the loop then never runs
                    // and the result is true without any write.
                    byte[] data = params.length > 0 && params[0] != null ? params[0] : new byte[0];
                    int length = data.length;
                    int offset = 0;
                    byte[] buffer = null;
                    // write the data in chunks of at most 20 bytes
                    while (length > 0) {
                        // For 45 bytes the chunks are 20, 20 and 5: offset moves 0→20→40→45 and
                        // length moves 45→25→5→0.
                        if (length >= 20) {
                            buffer = new byte[20];
                            System.arraycopy(data, offset, buffer, 0, 20);
                            System.out.println(Arrays.toString(buffer));
                        } else {
                            buffer = new byte[length];
                            System.arraycopy(data, offset, buffer, 0, length);
                            System.out.println(Arrays.toString(buffer));
                        }
                        mWriteCharecteritic.setValue(buffer);
                        mWriteCharecteritic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        // The counters advance only when the write is accepted; if it is refused,
                        // the same chunk is retried on the next loop pass.
                        if (mGatt.writeCharacteristic(mWriteCharecteritic)) {
                            offset += buffer.length;
                            length -= buffer.length;
                        }
                    }
                    stats = true;
                }

                return stats;
            }
        }
    }
}
