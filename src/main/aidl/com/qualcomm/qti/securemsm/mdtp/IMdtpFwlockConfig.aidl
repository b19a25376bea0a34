package com.qualcomm.qti.securemsm.mdtp;

parcelable IMdtpFwlockConfig;
