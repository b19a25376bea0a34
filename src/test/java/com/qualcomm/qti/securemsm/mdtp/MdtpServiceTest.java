/*
 * Runs MdtpService under Robolectric with a NativeMdtpService registered as the "mdtp" binder, and
 * makes client calls through a proxy so every argument is marshalled. Each test checks the 0 or -1
 * return code and then reads the stub's public fields to see what reached the native side and what
 * did not. The caller is identified by uid 10123, which callerIs maps to a package name that the
 * ro.mdtp.package_name1 or package_name2 property must match.
 */
package com.qualcomm.qti.securemsm.mdtp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/** Starts MdtpService as Android does and calls it as a client app in another process would. */
@RunWith(RobolectricTestRunner.class)
public class MdtpServiceTest {
    private NativeMdtpService mNative;
    private ServiceController<MdtpService> mController;
    private IBinder mService;
    private IMdtpService mClient;

    @Before
    public void start() {
        // Routes android.util.Log output to the console so the service's logging shows in test
        // runs.
        ShadowLog.stream = System.out;
        ShadowSystemProperties.override("ro.mdtp.package_name1", "com.example.client");
        callerIs("com.example.client");
        // Registered before create(), because startAndStop expects the native side to be
        // initialized by the time setup ends, although the client never calls initialize.
        mNative = NativeMdtpService.register();
        mController = Robolectric.buildService(MdtpService.class).create().startCommand(0, 1);
        // Set after create and startCommand, so only the client calls below appear to come from
        // uid 10123.
        ShadowBinder.setCallingUid(10123);
        mService = mController.get().onBind(new Intent());
        // no local interface here, so each call is parcelled as across processes
        mClient = IMdtpService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The service's transact runs its onTransact on these same parcels, so out arrays
                // it fills go into reply, and the proxy copies them back into the caller's arrays.
                return mService.transact(code, data, reply, flags);
            }
        });
    }

    /**
     * Replaces the package list for uid 10123; tests call this after setup to change who the
     * caller is.
     */
    private void callerIs(String packageName) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(10123, packageName);
    }

    /**
     * Builds a one-element array holding a config with a zero-filled int array of length blocks
     * and files copies of a name made of fileNameLength 'f's. For example, configs("boot", 1, 1,
     * 101) gives one file name of 101 characters, one past the length the fwLockConfig test
     * accepts.
     */
    private static IMdtpFwlockConfig[] configs(String partition, int blocks, int files, int fileNameLength) {
        IMdtpFwlockConfig config = new IMdtpFwlockConfig();
        config.mPartitionName = partition;
        config.mForceVerifyBlock = new int[blocks];
        config.mFilesToProtect = new String[files];
        Arrays.fill(config.mFilesToProtect, "f".repeat(fileNameLength));
        return new IMdtpFwlockConfig[] {config};
    }

    @Test
    public void startAndStop() {
        // True only because starting the service reached the native initialize.
        assertTrue(mNative.mInitialized);
        ShadowBinder.reset(); // the service stops itself, in no client's call
        mController.destroy();
        assertFalse(mNative.mInitialized);
    }

    @Test
    public void getVersion() throws RemoteException {
        // One-element arrays act as out parameters; the service fills slot 0 of each.
        int[] lib = new int[1], tz = new int[1];
        assertEquals(0, mClient.getVersion(lib, tz));
        assertArrayEquals(new int[] {NativeMdtpService.LIB_VERSION, NativeMdtpService.TZ_VERSION}, new int[] {lib[0], tz[0]});
    }

    @Test
    public void processSignedMsgThenGetState() throws RemoteException {
        int[] state = new int[1];
        // The stub marks itself active on any message, so getState then reports 1.
        assertEquals(0, mClient.processSignedMsg(new byte[] {1}));
        assertEquals(0, mClient.getState(state));
        assertEquals(1, state[0]);
    }

    @Test
    public void setConfigThenDeactivateLocal() throws RemoteException {
        mClient.processSignedMsg(new byte[] {1});
        assertEquals(0, mClient.setConfig(1, "12345678".getBytes()));
        // A wrong PIN of the right length passes the service and is refused by the stub's
        // comparison; the correct PIN then clears mActive.
        assertEquals(-1, mClient.deactivateLocal("87654321".getBytes()));
        assertEquals(0, mClient.deactivateLocal("12345678".getBytes()));
        assertFalse(mNative.mActive);
    }

    @Test
    public void getIdToken() throws RemoteException {
        // 16 bytes, the size the id token needs; 15 is refused below.
        byte[] token = new byte[16];
        assertEquals(0, mClient.getIdToken(token));
        assertArrayEquals(mNative.mIdToken, token);
    }

    @Test
    public void updateCrl() throws RemoteException {
        // 2048 bytes is the largest CRL sent here; 2049 is refused in
        // badArgumentsAreRefusedBeforeTheNativeService.
        assertEquals(0, mClient.updateCrl(new byte[2048], new byte[] {7}));
        assertEquals(2048, mNative.mCrl.length);
        assertArrayEquals(new byte[] {7}, mNative.mCertificate);
    }

    @Test
    public void getRecoveryInfo() throws RemoteException {
        int[] size = new int[1];
        assertEquals(0, mClient.getRecoveryInfoSize(size));
        // Sized from the reported value: the stub's info is the 16-byte id token plus one state
        // byte, so size[0] is 17.
        byte[] info = new byte[size[0]];
        assertEquals(0, mClient.getRecoveryInfo(info));
        assertArrayEquals(mNative.mIdToken, Arrays.copyOf(info, 16));
    }

    @Test
    public void fwLockConfig() throws RemoteException {
        // The first entry sits at 512 blocks with no files, and the second at 100 files of 100
        // characters, the largest values this test sends.
        IMdtpFwlockConfig[] configs = {configs("boot", 512, 0, 0)[0], configs("system", 1, 100, 100)[0]};
        configs[1].mForceVerifyBlock[0] = 42;
        assertEquals(0, mClient.fwLockConfig(configs));
        assertEquals("boot", mNative.mFwlockConfig[0].mPartitionName);
        assertEquals(512, mNative.mFwlockConfig[0].mForceVerifyBlock.length);
        assertEquals("system", mNative.mFwlockConfig[1].mPartitionName);
        assertArrayEquals(new int[] {42}, mNative.mFwlockConfig[1].mForceVerifyBlock);
        assertArrayEquals(configs[1].mFilesToProtect, mNative.mFwlockConfig[1].mFilesToProtect);
    }

    @Test
    public void callerNamedByNeitherPropertyIsRefused() throws RemoteException {
        // The uid now maps to a package named by neither property, so every call must return -1
        // and the stub's fields must keep their defaults.
        callerIs("com.example.other");
        assertEquals(-1, mClient.getState(new int[1]));
        assertEquals(-1, mClient.setConfig(1, new byte[8]));
        assertEquals(-1, mClient.processSignedMsg(new byte[] {1}));
        assertEquals(-1, mClient.fwLockConfig(configs("boot", 0, 0, 0)));
        assertEquals(-1, mClient.shutdown());
        assertTrue(mNative.mInitialized);
        // Setup already initialized the stub, so the flag is cleared by hand to show whether the
        // refused initialize reaches it.
        mNative.mInitialized = false;
        assertEquals(-1, mClient.initialize());
        assertFalse(mNative.mInitialized);
        assertNull(mNative.mPin);
        assertFalse(mNative.mActive);
        assertNull(mNative.mFwlockConfig);
    }

    @Test
    public void callerNamedByPackageName2IsServed() throws RemoteException {
        // package_name1 now names another package, so only package_name2 can match the caller.
        ShadowSystemProperties.override("ro.mdtp.package_name1", "com.example.other");
        ShadowSystemProperties.override("ro.mdtp.package_name2", "com.example.client");
        assertEquals(0, mClient.processSignedMsg(new byte[] {1}));
        assertTrue(mNative.mActive);
    }

    @Test
    public void badArgumentsAreRefusedBeforeTheNativeService() throws RemoteException {
        // Seven bytes is one short of the 8-byte PINs used above; only the deactivateLocal result
        // is asserted.
        mClient.setConfig(1, new byte[7]);
        assertEquals(-1, mClient.deactivateLocal(new byte[7]));
        assertEquals(-1, mClient.processSignedMsg(new byte[0]));
        // The stub would write slot 0 of these empty arrays, so each -1 has to come from the
        // service's own length check.
        assertEquals(-1, mClient.getState(new int[0]));
        assertEquals(-1, mClient.getVersion(new int[1], new int[0]));
        assertEquals(-1, mClient.getIdToken(new byte[15]));
        assertEquals(-1, mClient.getRecoveryInfoSize(new int[0]));
        // a null out array can't come back through a proxy: a client in the same process sends those
        IMdtpService local = IMdtpService.Stub.asInterface(mService);
        assertEquals(-1, local.getState(null));
        assertEquals(-1, local.getRecoveryInfo(null));

        // Each call breaks one rule: a CRL or certificate one byte over 2048, or a null CRL; mCrl
        // staying null shows that none of them reached the stub.
        assertEquals(-1, mClient.updateCrl(new byte[2049], new byte[1]));
        assertEquals(-1, mClient.updateCrl(new byte[1], new byte[2049]));
        assertEquals(-1, mClient.updateCrl(null, new byte[1]));
        assertNull(mNative.mCrl);

        // Each refused call below differs from this valid entry in one respect: no entries, four
        // entries, an empty partition name, a 101-character name, 513 blocks, 101 files, or a
        // 101-character file name.
        IMdtpFwlockConfig ok = configs("boot", 1, 1, 1)[0];
        assertEquals(-1, mClient.fwLockConfig(new IMdtpFwlockConfig[0]));
        assertEquals(-1, mClient.fwLockConfig(new IMdtpFwlockConfig[] {ok, ok, ok, ok}));
        assertEquals(-1, mClient.fwLockConfig(new IMdtpFwlockConfig[] {ok, configs("", 1, 1, 1)[0]}));
        assertEquals(-1, mClient.fwLockConfig(configs("p".repeat(101), 1, 1, 1)));
        assertEquals(-1, mClient.fwLockConfig(configs("boot", 513, 1, 1)));
        assertEquals(-1, mClient.fwLockConfig(configs("boot", 1, 101, 1)));
        assertEquals(-1, mClient.fwLockConfig(configs("boot", 1, 1, 101)));
        assertNull(mNative.mFwlockConfig);
    }
}
