/*
 * Carries calls to a remote support service over Binder. On the service side, Stub decodes
 * incoming parcels by transaction code and calls its abstract methods. On the client side, Proxy
 * encodes each call into a parcel. Four calls are one-way with no reply, and executeCommand waits
 * for a boolean answer. Callbacks travel as binders and are rebuilt with
 * IRemoteSupportServiceCallback.Stub.asInterface. Both processes must agree on the descriptor, the
 * transaction codes and the order of the arguments in each parcel.
 */
package jp.co.velralio.advop.remotesupport;

import android.os.IBinder;

public interface IRemoteSupportService extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			IRemoteSupportService {
		/**
		 * Written as the interface token by every Proxy call and checked by enforceInterface in
		 * onTransact; queryLocalInterface also matches on it.
		 */
		private static final java.lang.String DESCRIPTOR = "jp.co.velralio.advop.remotesupport.IRemoteSupportService";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registers this object, so that queryLocalInterface in the same process returns it.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * jp.co.velralio.advop.remotesupport.IRemoteSupportService interface,
		 * generating a proxy if needed.
		 */
		public static jp.co.velralio.advop.remotesupport.IRemoteSupportService asInterface(
				android.os.IBinder obj) {
			// A null binder yields a null interface and no proxy.
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			// In the same process the local Stub is returned, and calls become direct Java calls
			// without parcels.
			if (((iin != null) && (iin instanceof jp.co.velralio.advop.remotesupport.IRemoteSupportService))) {
				return ((jp.co.velralio.advop.remotesupport.IRemoteSupportService) iin);
			}
			// A binder from another process is wrapped, so each call becomes a transaction.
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
			// Codes not handled here fall through to Binder.onTransact.
			switch (code) {
			// Answers a descriptor query from the other side.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCallback: {
				// Parcel.enforceInterface throws SecurityException when the token does not match
				// DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback _arg0;
				// A null binder in the parcel becomes a null callback.
				_arg0 = jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback.Stub
						.asInterface(data.readStrongBinder());
				// Nothing is written to reply, because Proxy sends this call one-way.
				this.registerCallback(_arg0);
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback _arg0;
				_arg0 = jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback.Stub
						.asInterface(data.readStrongBinder());
				this.unregisterCallback(_arg0);
				return true;
			}
			case TRANSACTION_getRemoteServiceAvailability: {
				data.enforceInterface(DESCRIPTOR);
				// The method is void and no reply is written; the call carries no arguments.
				this.getRemoteServiceAvailability();
				return true;
			}
			case TRANSACTION_setSupportState: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				// Reads the int in the same position where Proxy.setSupportState wrote it.
				_arg0 = data.readInt();
				this.setSupportState(_arg0);
				return true;
			}
			case TRANSACTION_executeCommand: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				_arg0 = data.readString();
				boolean _result = this.executeCommand(_arg0);
				// The no-exception header must precede the result, because Proxy calls
				// readException before readInt.
				reply.writeNoException();
				// The boolean is encoded as 1 for true and 0 for false.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Each method obtains a parcel, writes the token and then the arguments in a fixed order,
		 * transacts, and recycles the parcel in finally.
		 */
		private static class Proxy implements
				jp.co.velralio.advop.remotesupport.IRemoteSupportService {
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
			public void registerCallback(
					jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback callback)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The callback is sent as its binder, and a null callback is sent as a null
					// binder.
					_data.writeStrongBinder((((callback != null)) ? (callback
							.asBinder()) : (null)));
					// With FLAG_ONEWAY and a null reply, transact returns without waiting for the
					// service, and exceptions thrown by the service's method are not reported
					// back.
					mRemote.transact(
							Stub.TRANSACTION_registerCallback, _data, null, IBinder.FLAG_ONEWAY);
				} 
				finally {
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(
					jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback callback)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((callback != null)) ? (callback
							.asBinder()) : (null)));
					mRemote.transact(
							Stub.TRANSACTION_unregisterCallback, _data, null, IBinder.FLAG_ONEWAY);
				} 
				finally {
					_data.recycle();
				}
			}

			@Override
			public void getRemoteServiceAvailability()
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(
							Stub.TRANSACTION_getRemoteServiceAvailability,
							_data, null, IBinder.FLAG_ONEWAY);
				} 
				finally {
					_data.recycle();
				}
			}

			@Override
			public void setSupportState(int state)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(state);
					mRemote.transact(Stub.TRANSACTION_setSupportState, _data,
							null, IBinder.FLAG_ONEWAY);
				} 
				finally {
					_data.recycle();
				}
			}

			@Override
			public boolean executeCommand(java.lang.String command)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(command);
					// Flags of 0 make the call synchronous, so the thread blocks until the remote
					// onTransact returns.
					mRemote.transact(Stub.TRANSACTION_executeCommand, _data,
							_reply, 0);
					// Rethrows an exception written by the remote side; otherwise it consumes the
					// header written by writeNoException.
					_reply.readException();
					// Any non-zero int is read as true, matching the 1 or 0 written by Stub.
					_result = (0 != _reply.readInt());
				} 
				finally {
					// Both parcels are recycled even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * {@link IRemoteSupportService#registerCallback(IRemoteSupportServiceCallback)}
		 * の要求コードです.
		 */
		static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

		/**
		 * {@link IRemoteSupportService#unregisterCallback(IRemoteSupportServiceCallback)}
		 * の要求コードです.
		 */
		static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

		/**
		 * {@link IRemoteSupportService#getRemoteServiceAvailability()}
		 * の要求コードです.
		 */
		static final int TRANSACTION_getRemoteServiceAvailability = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

		/**
		 * {@link IRemoteSupportService#setSupportState(int)}
		 * の要求コードです.
		 */
		static final int TRANSACTION_setSupportState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

		/**
		 * {@link IRemoteSupportService#executeCommand(String)}
		 * の要求コードです.
		 */
		static final int TRANSACTION_executeCommand = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
	}

	/**
	 * 要求されたコマンドを実行します.
	 * 
	 * @param command
	 *            実行するコマンド
	 * @return コマンドの実行結果
	 */
	public boolean executeCommand(java.lang.String command)
			throws android.os.RemoteException;

	/**
	 * 通知種別をRemoteSupportServiceに通知します.
	 * 
	 * @param state
	 *            サービス連携のための通知状態
	 */
	public void setSupportState(int state) throws android.os.RemoteException;

	/**
	 * RemoteSupportServiceが接続可能であるか問い合わせます.
	 */
	public void getRemoteServiceAvailability() throws android.os.RemoteException;

	/**
	 * callback を登録します.
	 * 
	 * @param callback
	 *            登録する callback
	 */
	public void registerCallback(
			jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback callback)
			throws android.os.RemoteException;

	/**
	 * callback の登録を解除します.
	 * 
	 * @param callback
	 *            登録を解除する callback
	 */
	public void unregisterCallback(
			jp.co.velralio.advop.remotesupport.IRemoteSupportServiceCallback callback)
			throws android.os.RemoteException;
}
