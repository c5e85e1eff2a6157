/*
 * Binder interface a client uses to drive the add-contents service: it sets download parameters,
 * registers or removes progress callbacks, and requests a stop. Stub decodes incoming transactions
 * into calls on the service, and Proxy encodes them on the client side. Callbacks cross as raw
 * binders and are rebuilt through AddContentsServiceCB.Stub.asInterface. Each Proxy method writes
 * its arguments in exactly the order its onTransact case reads them.
 */
package setting;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AddContentsServiceIF extends IInterface {
	/** Local-side IPC implementation stub class. */
	public abstract class Stub extends Binder implements AddContentsServiceIF {
		/**
		 * Written as the interface token by every proxy call and checked by enforceInterface, so
		 * the client and the service must agree on it.
		 */
		private static final String DESCRIPTOR = "setting.AddContentsServiceIF";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an AddContentsServiceIF interface,
		 * generating a proxy if needed.
		 */
		public static AddContentsServiceIF asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A caller in the same process gets the service's stub itself; a remote caller gets a
			// Proxy around the binder.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof AddContentsServiceIF))) {
				return ((AddContentsServiceIF) iin);
			}
			return new Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_setParam: {
				data.enforceInterface(DESCRIPTOR);
				// Reads must mirror Proxy.setParam's writes: ISBN, name, length as a long, then
				// version, company and url. Swapping two strings would store each in the other's
				// field without any error.
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				long _arg2 = data.readLong();
				String _arg3 = data.readString();
				String _arg4 = data.readString();
				String _arg5 = data.readString();
				setParam(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stop: {
				data.enforceInterface(DESCRIPTOR);
				stop();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_addCallback: {
				data.enforceInterface(DESCRIPTOR);
				AddContentsServiceCB _arg0;
				// A null binder yields a null callback, which is then passed to addCallback as it
				// is.
				_arg0 = AddContentsServiceCB.Stub.asInterface(data.readStrongBinder());
				addCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_removeCallback: {
				data.enforceInterface(DESCRIPTOR);
				AddContentsServiceCB _arg0;
				// This builds a fresh wrapper object, but RemoteCallbackList matches entries by
				// their underlying binder, so unregister still finds the callback that addCallback
				// registered.
				_arg0 = AddContentsServiceCB.Stub.asInterface(data.readStrongBinder());
				removeCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements AddContentsServiceIF {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void setParam(
					String ISBN, String name, long length, String version, String company, String url)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token comes first, because enforceInterface reads it before any
					// argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(ISBN);
					_data.writeString(name);
					// length is written with writeLong so sizes above the int range survive the
					// transfer.
					_data.writeLong(length);
					_data.writeString(version);
					_data.writeString(company);
					_data.writeString(url);
					mRemote.transact(Stub.TRANSACTION_setParam, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public void stop() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void addCallback(AddContentsServiceCB cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback crosses as a null binder, and the receiving side turns it
					// back into null.
					_data.writeStrongBinder((((cb != null)) ? (cb
							.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_addCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public void removeCallback(AddContentsServiceCB cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((cb != null)) ? (cb
							.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_removeCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}			
			}			
		}

		/**
		 * These four codes must stay distinct and identical on both ends, since onTransact
		 * dispatches on them.
		 */
		static final int TRANSACTION_setParam = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_addCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_removeCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);
	}

	public void setParam(String ISBN, String name, long length, String version, String company, String url)
			throws RemoteException;
	public void stop() throws RemoteException;
	public void addCallback(AddContentsServiceCB cb) throws RemoteException;
	public void removeCallback(AddContentsServiceCB cb) throws RemoteException;
}
