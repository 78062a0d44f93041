/*
 * Defines a one-method Binder interface for setting the waveform mode of a display controller. A
 * client passes the service's IBinder to Stub.asInterface and gets either the local implementation
 * or a Proxy. The Proxy writes the interface token and both ints into a Parcel and sends them
 * under TRANSACTION_setWaveformMode. On the service side, Stub.onTransact checks the token, reads
 * the ints in the same order and calls the implementation.
 */
package com.torsatec.swtcon;

import android.os.IBinder;

/**
 * Binder interface of the e-ink controller service "SwtconControl", with one call,
 * setWaveformMode(int, int). Stub receives the call and Proxy sends it.
 */
public interface ISwtconControl extends android.os.IInterface {

    public static abstract class Stub extends android.os.Binder implements com.torsatec.swtcon.ISwtconControl {
        /**
         * Written as the interface token by the Proxy and checked by enforceInterface, so both
         * sides must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.torsatec.swtcon.ISwtconControl";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.torsatec.swtcon.ISwtconControl interface,
         * generating a proxy if needed.
         */
        public static com.torsatec.swtcon.ISwtconControl asInterface(android.os.IBinder obj) {
            // A null binder yields null, not a Proxy.
            if ((obj == null)) {
                return null;
            }
            // In the same process the binder is the Stub itself, so calls skip parceling
            // altogether.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.torsatec.swtcon.ISwtconControl))) {
                return ((com.torsatec.swtcon.ISwtconControl) iin);
            }
            // Otherwise every call goes across the binder to the other process.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setWaveformMode: {
                    // Throws SecurityException if the caller wrote a different token.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.setWaveformMode(_arg0, _arg1);
                    // Lets the Proxy's readException see that the call succeeded.
                    reply.writeNoException();
                    return true;
                }
            }
            // Other codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.torsatec.swtcon.ISwtconControl {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setWaveformMode(int mode, int flag) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // Token, mode and flag must be written in the order onTransact reads them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    _data.writeInt(flag);
                    // Flags 0 make this a two-way call that blocks until the service replies.
                    mRemote.transact(Stub.TRANSACTION_setWaveformMode, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even if transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Must match the transaction code of the service on the device (first method assumed).
         */
        static final int TRANSACTION_setWaveformMode = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * mode is one of SwtconControl.WF_MODE_*; flag is 1 normally and 0 for a full GC16 refresh.
     */
    public void setWaveformMode(int mode, int flag) throws android.os.RemoteException;
}
