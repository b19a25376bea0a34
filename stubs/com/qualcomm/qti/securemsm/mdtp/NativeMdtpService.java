/*
 * Stand-in for the device's native "mdtp" binder service (a daemon over the secure hardware).
 * It keeps what the calls set and reports it back; 0 for done, -1 for refused.
 */
package com.qualcomm.qti.securemsm.mdtp;

import java.security.SecureRandom;
import java.util.Arrays;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Setters keep their arguments in public fields as given, and every method returns 0 except two:
 * deactivateLocal gives -1 unless local PIN authentication is on and the PIN matches, and
 * getRecoveryInfo gives -1 when the buffer is shorter than the 16-byte id token plus one state
 * byte. processSignedMsg ignores the message and only sets the active flag.
 */
public class NativeMdtpService extends IMdtpService.Stub
{
    public static final int LIB_VERSION = 1;
    public static final int TZ_VERSION = 1;

    public boolean mInitialized;
    public boolean mLocalPinEnabled;
    public byte[] mPin;
    public boolean mActive;
    public byte[] mCrl;
    public byte[] mCertificate;
    public IMdtpFwlockConfig[] mFwlockConfig;
    public final byte[] mIdToken = new byte[16];

    /** Registers a new stand-in under "mdtp", as the device's daemon does before MdtpService is created. */
    public static NativeMdtpService register()
    {
        NativeMdtpService service = new NativeMdtpService();
        new SecureRandom().nextBytes(service.mIdToken);
        ShadowServiceManager.addBinderService("mdtp", IMdtpService.class, service);
        return service;
    }

    @Override
    public int initialize()
    {
        mInitialized = true;
        return 0;
    }

    @Override
    public int shutdown()
    {
        mInitialized = false;
        return 0;
    }

    @Override
    public int getState(int[] state_mask)
    {
        state_mask[0] = mActive ? 1 : 0;
        return 0;
    }

    @Override
    public int getVersion(int[] libVersion, int[] tzVersion)
    {
        libVersion[0] = LIB_VERSION;
        tzVersion[0] = TZ_VERSION;
        return 0;
    }

    @Override
    public int setConfig(int enable_local_pin_authentication, byte[] pin)
    {
        mLocalPinEnabled = enable_local_pin_authentication != 0;
        mPin = pin;
        return 0;
    }

    @Override
    public int processSignedMsg(byte[] message)
    {
        mActive = true;
        return 0;
    }

    @Override
    public int deactivateLocal(byte[] pin)
    {
        if (!mLocalPinEnabled || !Arrays.equals(pin, mPin))
        {
            return -1;
        }
        mActive = false;
        return 0;
    }

    @Override
    public int getIdToken(byte[] idToken)
    {
        System.arraycopy(mIdToken, 0, idToken, 0, mIdToken.length);
        return 0;
    }

    @Override
    public int updateCrl(byte[] crl, byte[] certificate)
    {
        mCrl = crl;
        mCertificate = certificate;
        return 0;
    }

    /** The recovery info is the id token followed by the state. */
    private byte[] recoveryInfo()
    {
        byte[] info = Arrays.copyOf(mIdToken, mIdToken.length + 1);
        info[mIdToken.length] = (byte) (mActive ? 1 : 0);
        return info;
    }

    @Override
    public int getRecoveryInfoSize(int[] size)
    {
        size[0] = recoveryInfo().length;
        return 0;
    }

    @Override
    public int getRecoveryInfo(byte[] recoveryInfo)
    {
        byte[] info = recoveryInfo();
        if (recoveryInfo.length < info.length)
        {
            return -1;
        }
        System.arraycopy(info, 0, recoveryInfo, 0, info.length);
        return 0;
    }

    @Override
    public int fwLockConfig(IMdtpFwlockConfig[] fwlockconfig)
    {
        mFwlockConfig = fwlockconfig;
        return 0;
    }
}
