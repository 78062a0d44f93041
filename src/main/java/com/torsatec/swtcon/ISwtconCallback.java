/*
 * Binder interface carrying one call, handleMessage(int), between processes. Stub is the receiving
 * side: onTransact unpacks a handleMessage transaction and calls the implementation. Proxy is the
 * sending side: it writes the interface token and the int, makes a blocking transact, and rethrows
 * any remote exception. asInterface returns the local object when the binder lives in this
 * process, and otherwise wraps it in a Proxy.
 */
package com.torsatec.swtcon;

import android.os.IBinder;

public interface ISwtconCallback extends android.os.IInterface {

    public static abstract class Stub extends android.os.Binder implements com.torsatec.swtcon.ISwtconCallback {
        private static final java.lang.String DESCRIPTOR = "com.torsatec.swtcon.ISwtconCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface can
            // return it directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.torsatec.swtcon.ISwtconCallback interface,
         * generating a proxy if needed.
         */
        public static com.torsatec.swtcon.ISwtconCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.torsatec.swtcon.ISwtconCallback))) {
                return ((com.torsatec.swtcon.ISwtconCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_handleMessage: {
                    // Rejects parcels whose interface token differs; the token and the int must be
                    // read in the order the Proxy wrote them.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    this.handleMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.torsatec.swtcon.ISwtconCallback {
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
            public void handleMessage(int type) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    // Flags 0 make this a two-way call, so the caller waits for the reply, and
                    // readException rethrows any error raised remotely.
                    mRemote.transact(Stub.TRANSACTION_handleMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Parcels come from a pool and are returned to it even if the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Transaction code shared by Proxy and onTransact; both sides must agree on it.
         */
        static final int TRANSACTION_handleMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void handleMessage(int type) throws android.os.RemoteException;
}
