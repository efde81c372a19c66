/*
 * Delivers the service's availability reports back to the client over Binder. The client
 * subclasses Stub, which decodes the single transaction and calls notifyRemoteServiceAvailability.
 * Proxy is what the service holds after IRemoteSupportService's Stub rebuilds the registered
 * binder, and it sends the report one-way.
 */
package jp.co.velralio.advop.remotesupport;

import android.os.IBinder;

/**
 * RemoteSupportService のコールバック
 */
public interface IRemoteSupportServiceCallback extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback {
		/**
		 * Must match the string used in the other process for enforceInterface and
		 * queryLocalInterface to succeed.
		 */
		private static final java.lang.String DESCRIPTOR = "jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Allows asInterface in the client's own process to return this object without a
			// proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback
		 * interface, generating a proxy if needed.
		 */
		public static jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			// A local object is returned as it is, so the call reaches the client directly.
			if (((iin != null) && (iin instanceof jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback))) {
				return ((jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback) iin);
			}
			// A remote binder is wrapped in a Proxy.
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			// Unknown codes are passed to Binder.onTransact.
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_notifyRemoteServiceAvailability: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				// Reads the flag as an int, where non-zero means true, in the position where Proxy
				// wrote it.
				_arg0 = (0 != data.readInt());
				java.lang.String _arg1;
				// The status string follows the flag; this order must match Proxy.
				_arg1 = data.readString();
				// No reply is written, because Proxy sends this call one-way.
				this.notifyRemoteServiceAvailability(_arg0, _arg1);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Each call builds a parcel holding the token, then the flag as 1 or 0, then the status
		 * string.
		 */
		private static class Proxy implements
				jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback {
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

			/**
			 * RemoteSupportServiceの接続可能状態を理由付きで通知します.
			 * 
			 * @param connectable
			 *            RemoteSupportServiceの接続可能状態
			 * @param status
			 *            接続可能状態と判断した根拠理由
			 */
			@Override
			public void notifyRemoteServiceAvailability(boolean connectable,
					java.lang.String status) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((connectable) ? (1) : (0)));
					_data.writeString(status);
					// One-way: the service does not wait for the client, and failures in the
					// client's method are not returned.
					mRemote.transact(
							Stub.TRANSACTION_notifyRemoteServiceAvailability,
							_data, null, IBinder.FLAG_ONEWAY);
				} 
				finally {
					// Recycled in finally, even if transact throws RemoteException.
					_data.recycle();
				}
			}
		}

		/**
		 * {@link IRemoteSupportServiceCallback#notifyRemoteServiceAvailability(boolean, String)} の要求コードです.
		 */
		static final int TRANSACTION_notifyRemoteServiceAvailability = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	/**
	 * RemoteSupportServiceの接続可能状態を理由付きで通知します.
	 * 
	 * @param connectable
	 *            RemoteSupportServiceの接続可能状態
	 * @param status
	 *            接続可能状態と判断した根拠理由
	 */
	public void notifyRemoteServiceAvailability(boolean connectable,
			java.lang.String status) throws android.os.RemoteException;
}
