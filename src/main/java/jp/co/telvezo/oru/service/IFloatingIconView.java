/*
 * Defines a binder interface with three calls: start, interrupt with a paused flag, and stop, each
 * returning a boolean. It also holds the Stub and Proxy that carry these calls between processes.
 * A client passes the binder it received when binding to Stub.asInterface. If the service is in
 * another process this yields a Proxy, which writes the interface token and the arguments into a
 * Parcel and waits on transact. The service's Stub subclass reads them in onTransact, runs the
 * real method, and writes back a no-exception marker and the result. Both sides must agree on the
 * descriptor, the transaction codes and the order of the values.
 */
package jp.co.telvezo.oru.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFloatingIconView extends IInterface {

    public abstract static class Stub extends Binder implements IFloatingIconView {

        /**
         * Written as a token at the head of every call and checked by enforceInterface, so a
         * parcel built for another interface is refused.
         */
        private static final String DESCRIPTOR = "jp.co.telvezo.oru.service.IFloatingIconView";

        /**
         * Each code links one Proxy method to its case in onTransact; both sides read these same
         * constants.
         */
        static final int TRANSACTION_start = 1;

        static final int TRANSACTION_interrupt = 2;

        static final int TRANSACTION_stop = 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process finds it.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFloatingIconView asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the Stub itself is returned and calls run directly without
            // parceling; otherwise a Proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IFloatingIconView) {
                return (IFloatingIconView) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the interface name and no further
                // data.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean ret = this.start();
                    reply.writeNoException();
                    // Booleans travel as ints, with true as 1 and false as 0; the reading side
                    // treats any non-zero value as true.
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_interrupt: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the paused flag that Proxy.interrupt wrote right after the token.
                    final boolean arg0 = data.readInt() != 0;
                    final boolean ret = this.interrupt(arg0);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean ret = this.stop();
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
            }
            // Codes not listed above go to Binder, which handles its own system codes and returns
            // false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        @SuppressWarnings("synthetic-access")
        private static class Proxy implements IFloatingIconView {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a two-way call, so it blocks until the service's
                    // onTransact has filled the reply.
                    mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply; after
                    // writeNoException it only moves past the marker.
                    _reply.readException();
                    boolean _res = _reply.readInt() != 0;
                    return _res;
                } finally {
                    // Both parcels return to the pool in finally, so a failed transact does not
                    // leak them.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean interrupt(boolean paused) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(paused ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_interrupt, _data, _reply, 0);
                    _reply.readException();
                    boolean _res = _reply.readInt() != 0;
                    return _res;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                    boolean _res = _reply.readInt() != 0;
                    return _res;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }

    public boolean start() throws RemoteException;

    public boolean interrupt(boolean paused) throws RemoteException;

    public boolean stop() throws RemoteException;

}
