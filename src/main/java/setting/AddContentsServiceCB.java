/*
 * Binder interface the add-contents service uses to call back into its clients, passing progress
 * text through refreshDialog and the final outcome through finishService. Stub turns incoming
 * transactions back into method calls in the client, and Proxy encodes those calls on the service
 * side. Proxy writes arguments in the same order and with the same transaction codes that
 * onTransact reads them, and both sides must keep that agreement.
 */
package setting;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AddContentsServiceCB extends IInterface {
	/** Local-side IPC implementation stub class. */
	public abstract class Stub extends Binder implements AddContentsServiceCB {
		/**
		 * The proxy writes this token into every call and enforceInterface checks it on arrival,
		 * so both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "setting.AddContentsServiceCB";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an AddContentsServiceCB interface,
		 * generating a proxy if needed.
		 */
		public static AddContentsServiceCB asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process the local Stub is returned directly; otherwise calls go through
			// a Proxy that marshals them.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof AddContentsServiceCB))) {
				return ((AddContentsServiceCB) iin);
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
			case TRANSACTION_refreshDialog: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				String _arg1 = data.readString();
				refreshDialog(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_finishService: {
				data.enforceInterface(DESCRIPTOR);
				// The boolean travels as an int: the proxy writes 1 or 0, and any nonzero value
				// reads as true.
				boolean _arg0 = data.readInt() != 0;
				finishService(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled here fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements AddContentsServiceCB {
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

			public void refreshDialog(int progress, String mes) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(progress);
					_data.writeString(mes);
					// Flag 0 makes this a blocking call; readException rethrows any exception the
					// receiving side wrote into the reply.
					mRemote.transact(Stub.TRANSACTION_refreshDialog, _data, _reply, 0);
					_reply.readException();
				} finally {
					// The parcels are recycled in finally, so they go back to the pool even when
					// transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public void finishService(boolean result) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((result) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_finishService, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION; Proxy and onTransact both use these
		 * constants, so renumbering one changes both.
		 */
		static final int TRANSACTION_refreshDialog = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_finishService = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	public void refreshDialog(int progress, String mes) throws RemoteException;
	public void finishService(boolean result) throws RemoteException;
}
