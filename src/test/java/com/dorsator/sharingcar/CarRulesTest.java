package com.dorsator.sharingcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import com.dorsator.sharingcar.util.SendDataUtil;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the rental jobs rest on: the car's command frame, the user-status gate, the Bluetooth door path. */
public class CarRulesTest extends AppTestBase {

    static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    static byte[] timeBytes(LocalDateTime t) {
        return new byte[] {(byte) (t.getYear() - 2000), (byte) t.getMonthValue(), (byte) t.getDayOfMonth(),
                (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond()};
    }

    /** 25 25, command 0x23, FE, the VIN's 17 ASCII bytes, 01, length 00 0A, 6 time bytes, the payload, XOR of bytes 2..33. */
    static void assertFrame(byte[] f, String vin, byte[] payload, LocalDateTime from, LocalDateTime to) {
        assertEquals(35, f.length);
        assertArrayEquals(new byte[] {0x25, 0x25, 0x23, (byte) 0xFE}, Arrays.copyOfRange(f, 0, 4));
        assertArrayEquals(vin.getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(f, 4, 21));
        assertArrayEquals(new byte[] {0x01, 0x00, 0x0A}, Arrays.copyOfRange(f, 21, 24));
        byte[] time = Arrays.copyOfRange(f, 24, 30);
        assertTrue("time " + Arrays.toString(time), Arrays.equals(timeBytes(from), time) || Arrays.equals(timeBytes(to), time));
        assertArrayEquals(payload, Arrays.copyOfRange(f, 30, 34));
        byte bcc = 0;
        for (int i = 2; i < 34; i++) bcc ^= f[i];
        assertEquals(bcc, f[34]);
    }

    static final byte[] OPEN = {0x01, (byte) 0xCB, 0x20, 0x00}, CLOSE = {0x01, (byte) 0xCB, 0x30, 0x00};

    @Test
    public void carFrame() {
        String vin = "LSC0E100000000001";
        LocalDateTime from = LocalDateTime.now().withNano(0);
        byte[] f = SendDataUtil.sendMessage((byte) 35, vin, SendDataUtil.getData(13, ""));
        assertFrame(f, vin, OPEN, from, LocalDateTime.now().withNano(0));
        // lock and unlock carry the password padded with '0' to 17 characters
        assertEquals("\u0001\u00d112345600000000000", new String(SendDataUtil.getData(5, "123456"), StandardCharsets.ISO_8859_1));
        assertEquals("\u0001\u00d212345600000000000", new String(SendDataUtil.getData(15, "123456"), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void userStatusGate() {
        loginAs("token1");
        RentJobsTest.locate(RentJobsTest.LNG, RentJobsTest.LAT);
        Application app = RuntimeEnvironment.getApplication();
        Object[][] gate = { // dcState, screen the dialog's 确定 opens (null: none), an extra it passes
            {"yes", CheliangXiangqingActivity.class, "car_id", "1"},
            {"deposit", QianbaoActivity.class, null, null},
            {"currency", QianbaoActivity.class, null, null},
            {"no_settlement", OrderListActivity.class, "type", "0"},
            {"need_auth", ShimingActivity.class, "shimingState", "0"},
            {"wait_auth", null, null, null},
            {"wait_draw", null, null, null},
            {"cancel_three", null, null, null},
            {"", null, null, null}};
        for (Object[] g : gate) {
            String state = (String) g[0], msg = "提示" + state;
            SharedPrefrenceUtil.putString(app, "dcState", state);
            SharedPrefrenceUtil.putString(app, "msg", msg);
            YongcheActivity y = open(YongcheActivity.class);
            waitFor(state + ": station cars", () -> RentJobsTest.count(y, R.id.keyong_list) > 0);
            RentJobsTest.row(y, R.id.keyong_list, 0).performClick();
            RentJobsTest.idle();
            if (state.equals("yes")) {
                Intent i = started(y);
                assertEquals(CheliangXiangqingActivity.class.getName(), i.getComponent().getClassName());
                assertEquals(1, i.getIntExtra("index", 0));
                assertEquals("1", i.getStringExtra("car_id"));
                assertEquals("0", i.getStringExtra("user_id"));
                continue;
            }
            if (state.isEmpty()) {
                assertEquals(msg, toast());
                assertNull(started(y));
                continue;
            }
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(state, d instanceof CommomDialog && d.isShowing());
            assertEquals(state.equals("cancel_three") ? msg + ",今天不可以再用车！" : msg,
                    ((TextView) d.findViewById(R.id.dialog_content)).getText().toString());
            d.findViewById(R.id.dialog_submit).performClick();
            RentJobsTest.idle();
            Intent i = started(y);
            if (g[1] == null) {
                assertNull(state, i);
                assertFalse(state, d.isShowing());
            } else {
                assertEquals(state, ((Class<?>) g[1]).getName(), i.getComponent().getClassName());
                if (g[2] != null) assertEquals(state, g[3], i.getStringExtra((String) g[2]));
                assertTrue(state, y.isFinishing());
            }
        }
    }

    /** Hands the GATT events to the app later on the main thread, as the Bluetooth stack does; keeps what is written to ff02. */
    static class Stack extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final List<byte[]> written = new ArrayList<>();
        final Handler main = new Handler(Looper.getMainLooper());

        Stack(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            main.post(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(uuid("ff02"))) written.add(c.getValue().clone());
            main.post(() -> app.onCharacteristicWrite(g, c, status));
        }
    }

    @Test
    public void bluetoothDoor() throws Exception {
        loginAs("token1");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        YongcheDetailAcitivty a = RentJobsTest.inUse(RentJobsTest.rent("token1", "1"));
        String vin = "LSC0E100000000001";

        LocalDateTime from = LocalDateTime.now().withNano(0);
        RentJobsTest.click(a, R.id.kaisuo);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(other).setName("SC-0002");
        scan.onLeScan(other, -60, new byte[0]);
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(car).setName("SC-0001");
        scan.onLeScan(car, -50, new byte[0]);
        assertTrue("scan stopped", shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // the car's GATT: service ff00 with ff01 (notify, with its CCCD) and ff02 (write)
        BluetoothGatt gatt = shadowOf(car).getBluetoothGatts().get(0);
        Stack stack = new Stack(shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(stack);
        BluetoothGattService service = new BluetoothGattService(uuid("ff00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("ff01"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE);
        notify.addDescriptor(cccd);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("ff02"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);

        shadowOf(car).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        RentJobsTest.idle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
        assertTrue("sent only after a second", stack.written.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, stack.written.size());
        assertEquals(20, stack.written.get(0).length);
        assertEquals(15, stack.written.get(1).length);
        assertFrame(join(stack.written.get(0), stack.written.get(1)), vin, OPEN, from, LocalDateTime.now().withNano(0));
        assertFalse(progress.isShowing());

        // now connected: 关锁 writes at once
        from = LocalDateTime.now().withNano(0);
        RentJobsTest.click(a, R.id.guansuo);
        assertEquals(4, stack.written.size());
        assertFrame(join(stack.written.get(2), stack.written.get(3)), vin, CLOSE, from, LocalDateTime.now().withNano(0));

        // the link drops; 开锁 finds the car again: the old client is closed, a repeated result opens no third
        shadowOf(car).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        RentJobsTest.idle();
        RentJobsTest.click(a, R.id.kaisuo);
        scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(car, -50, new byte[0]);
        scan.onLeScan(car, -50, new byte[0]);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(2, shadowOf(car).getBluetoothGatts().size());
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] f = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, f, a.length, b.length);
        return f;
    }
}
