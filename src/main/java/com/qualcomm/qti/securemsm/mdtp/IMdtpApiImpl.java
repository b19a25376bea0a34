/*
 * Forwards each IMdtpService call to a native binder service named "mdtp", but only after checking
 * that the caller's package matches one of two system properties and that the arguments fit fixed
 * size limits. bindNative looks the service up by reflection and stores a proxy in mMdtpApi, and
 * setAppContext supplies the Context used to map the calling UID to package names. Both calls must
 * come before any API method, because the checks read mAppContext and the forwarded calls go
 * through mMdtpApi. A rejected call returns -1 without reaching the native service, and an
 * accepted call returns whatever the native service returns.
 */
package com.qualcomm.qti.securemsm.mdtp;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import java.lang.reflect.Method;

public class IMdtpApiImpl extends IMdtpService.Stub
{
    private static final String SERVICE_NAME = "mdtp";
    /**
     * Proxy to the native service. It stays null until bindNative succeeds, and every API method
     * that passes its checks dereferences it.
     */
    private IMdtpService mMdtpApi = null;
    private static final String TAG = "IMdtpApiImpl";
    /**
     * Used only to reach the PackageManager in isUidPermittedAgainstProp, so it must be set before
     * any caller check runs.
     */
    private Context mAppContext = null;

    public IMdtpApiImpl() throws RuntimeException
    {
    }

    public void bindNative() throws RuntimeException
    {
        // If any lookup step throws, or no binder comes back, the method ends in a
        // RuntimeException and mMdtpApi keeps its previous value.
        IBinder b = null;
        Method getService = null;

        try {
            // pick up the hidden ServiceManager method to get the native service
            Log.d(TAG, "Attempting to find service");
            Class classType = Class.forName("android.os.ServiceManager");
            getService = classType.getMethod("getService", String.class);
            // getService is static, so invoke takes a null receiver.
            b = (IBinder) getService.invoke(null, SERVICE_NAME);
            Log.d(TAG, "Got service");
        }
        catch (Exception e1) {
            Log.e(TAG, "Failed to get service");
            throw new RuntimeException(e1);
        }

        // A null result is not an exception, so the catch above does not handle it and it needs
        // its own check.
        if ( b == null ) {
            Log.e(TAG, "Failed to bind to native service");
            throw new RuntimeException("Failed to bind to " + SERVICE_NAME + " service");
        }

        // Standard AIDL wrapping: the raw IBinder becomes an IMdtpService proxy whose calls go to
        // the native side.
        mMdtpApi = IMdtpService.Stub.asInterface(b);
        Log.d(TAG, "Bind to native service OK");
    }

    /**
     * Setup the app context for verification of the caller
     */
    public void setAppContext(Context appCtxt) throws RuntimeException
    {

        Log.d(TAG, "Setting up app context");
        mAppContext = appCtxt;
    }

    @Override
    public int initialize() throws RemoteException
    {
        Log.d(TAG, "Trying to initialize API");
        // Calls from this process's own UID skip the package check, which lets MdtpService call
        // initialize before any context is set, because the short-circuit never reaches
        // isUidPermitted. Only initialize and shutdown have this exemption.
        if(Binder.getCallingUid() != Process.myUid() && !isUidPermitted())
        {
            Log.e(TAG, "Application not permitted to use MDTP API");
            return -1;
        }
        return mMdtpApi.initialize();
    }

    @Override
    public int shutdown() throws RemoteException
    {
        if(Binder.getCallingUid() != Process.myUid() && !isUidPermitted())
        {
            Log.e(TAG, "Application not permitted to use MDTP API");
            return -1;
        }
        return mMdtpApi.shutdown();
    }

    @Override
    public int getState(int[] state_mask) throws RemoteException
    {
        // There is no same-process exemption here, so even in-process callers need a matching
        // package.
        if(!isUidPermitted())
        {
            Log.e(TAG, "Application not permitted to use MDTP API");
            return -1;
        }
        // state_mask is an out-parameter and needs at least one slot.
        if(state_mask == null || state_mask.length == 0)
        {
            return -1;
        }
        else
        {
            return mMdtpApi.getState(state_mask);
        }
    }

    @Override
    public int getVersion(int[] libVersion, int[] tzVersion) throws RemoteException
    {
        if(!isUidPermitted())
        {
            Log.e(TAG, "Application not permitted to use MDTP API");
            return -1;
        }
        // Both out-arrays must have at least one element; if either is null or empty, the call
        // returns -1.
        if(libVersion == null || libVersion.length == 0 || tzVersion == null || tzVersion.length == 0)
        {
            return -1;
        }
        else
        {
            return mMdtpApi.getVersion(libVersion, tzVersion);
        }
    }

    @Override
    public int setConfig(int enable_local_pin_authentication, byte[] pin) throws RemoteException
    {
        if(!isUidPermitted())
        {
            Log.e(TAG, "Application not permitted to use MDTP API");
            return -1;
        }
        // Both arguments go to the native service as given.
        return mMdtpApi.setConfig(enable_local_pin_authentication, pin);
    }

    @Override
    public int processSignedMsg(byte[] message) throws RemoteException
    {
        if(!isUidPermitted())
        {
            Log.e(TAG, "Application not permitted to use MDTP API");
            return -1;
        }
        if(message == null || message.length == 0)
        {
            return -1;
        }
        else
        {
            return mMdtpApi.processSignedMsg(message);
        }
    }

    @Override
    public int deactivateLocal(byte[] pin) throws RemoteException
    {
        if(!isUidPermitted())
        {
            Log.e(TAG, "Application not permitted to use MDTP API");
            return -1;
        }
        // The PIN must be exactly 8 bytes. An 8-byte array is forwarded, and a 7- or 9-byte array
        // returns -1.
        if(pin == null || pin.length != 8)
        {
            return -1;
        }
        else
        {
            return mMdtpApi.deactivateLocal(pin);
        }
    }

    @Override
    public int getIdToken(byte [] idToken) throws RemoteException
    {
        if(!isUidPermitted())
        {
            Log.e(TAG, "Application not permitted to use MDTP API");
            return -1;
        }
        // The buffer needs at least 16 bytes; larger buffers pass.
        if(idToken == null || idToken.length < 16)
        {
            return -1;
        }
        else
        {
            return mMdtpApi.getIdToken(idToken);
        }
    }

    @Override
    public int updateCrl(byte [] crl, byte [] certificate) throws RemoteException
    {
        if(!isUidPermitted())
        {
            Log.e(TAG, "Application not permitted to use MDTP API");
            return -1;
        }
        // crl and certificate must each be 1 to 2048 bytes. For example, 2048 bytes passes and
        // 2049 is rejected, and a failure on either argument rejects the whole call.
        if((crl == null || crl.length == 0 || crl.length > 2048)||
            (certificate == null || certificate.length == 0 || certificate.length > 2048))
        {
            return -1;
        }
        else
        {
            return mMdtpApi.updateCrl(crl, certificate);
        }
    }

    @Override
    public int getRecoveryInfoSize(int[] size) throws RemoteException
    {
        if(!isUidPermitted())
        {
            Log.e(TAG, "Application not permitted to use MDTP API");
            return -1;
        }
        // size is an out-parameter and needs at least one slot.
        if(size == null || size.length == 0)
        {
            return -1;
        }
        else
        {
            return mMdtpApi.getRecoveryInfoSize(size);
        }
    }

    @Override
    public int getRecoveryInfo(byte[] recoveryInfo) throws RemoteException
    {
        if(!isUidPermitted())
        {
            Log.e(TAG, "Application not permitted to use MDTP API");
            return -1;
        }
        // The output buffer must be non-empty.
        if(recoveryInfo == null || recoveryInfo.length == 0)
        {
            return -1;
        }
        else
        {
            return mMdtpApi.getRecoveryInfo(recoveryInfo);
        }
    }

    @Override
    public int fwLockConfig(IMdtpFwlockConfig[] fwlockconfig) throws RemoteException {
        int i, j;

        if(!isUidPermitted())
        {
            Log.e(TAG, "Application not permitted to use MDTP API");
            return -1;
        }
        // Between one and three entries are accepted.
        if((fwlockconfig == null) || (fwlockconfig.length == 0) || (fwlockconfig.length > 3))
        {
            return -1;
        } else {
            for( i = 0; i < fwlockconfig.length; i++)
            {
                // For each entry, the partition name must be 1 to 100 characters.
                // mForceVerifyBlock and mFilesToProtect may be null, but if present they may hold
                // at most 512 and 100 elements.
                if(fwlockconfig[i].mPartitionName == null || fwlockconfig[i].mPartitionName.length() == 0 || fwlockconfig[i].mPartitionName.length() > 100 ||
                    (fwlockconfig[i].mForceVerifyBlock != null && fwlockconfig[i].mForceVerifyBlock.length > 512) ||
                    (fwlockconfig[i].mFilesToProtect != null && fwlockconfig[i].mFilesToProtect.length > 100))
                {
                    return -1;
                }
                else
                {
                    // A null file list counts as empty, so the per-file loop is skipped.
                    int len = fwlockconfig[i].mFilesToProtect == null ? 0 : fwlockconfig[i].mFilesToProtect.length;
                    if(len > 0 )
                    {
                        for( j = 0; j < len; j++ )
                        {
                            // Each non-null file name may be at most 100 characters, and null
                            // names are skipped. A 101-character name logs its indices and rejects
                            // the whole call.
                            if(fwlockconfig[i].mFilesToProtect[j] != null && fwlockconfig[i].mFilesToProtect[j].length() > 100)
                            {
                                Log.d(TAG,"fwlockconfig["+i+"].mFilesToProtect[" + j + "].length= "+fwlockconfig[i].mFilesToProtect[j].length());
                                return -1;
                            }
                        }
                    }
                }
            }
            // The array is forwarded only once every entry has passed.
            return mMdtpApi.fwLockConfig(fwlockconfig);
        }
    }

    /**
     * Checks if the calling app is permitted to use MDTP API
     * @return return true if permitted false otherwise
     */
    private boolean isUidPermitted()
    {
        boolean ret;
        // A caller is permitted if it matches package_name1, or failing that package_name2.
        ret = isUidPermittedAgainstProp("ro.mdtp.package_name1");
        if(!ret)
        {
            /* if the first UID does not verify try with the second property */
            ret = isUidPermittedAgainstProp("ro.mdtp.package_name2");
        }
        return ret;
    }

    private boolean isUidPermittedAgainstProp(String prop)
    {
        // mAppContext must already be set by setAppContext.
        Context context = mAppContext.getApplicationContext();
        // Several packages can share one UID, so each of them is compared against the property.
        String[] packageNames = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        String servicePkgName = SystemProperties.get(prop);
        for (int i = 0; i < packageNames.length; i++)
        {
            // Matching is an exact, case-sensitive string comparison.
            if(packageNames[i].equals(servicePkgName))
            {
                Log.i(TAG,"The uid is authorized against "+prop);
                return true;
            }
        }
        Log.i(TAG,"The uid is not authorized against "+prop);
        return false;
    }
}
