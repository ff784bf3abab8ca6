/*
 * Defines a Binder IPC contract with two calls: one sets the default typeface from a name and a
 * weight name and returns an int, the other returns a hash code string for the current default
 * typeface. Stub runs on the service side, reading arguments from the incoming parcel and writing
 * results to the reply. Proxy runs on the client side and does the reverse. asInterface chooses
 * between them. Both sides must agree on the descriptor, the transaction codes and the order of
 * arguments.
 */
package com.transsion.os.typeface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface IFontManagerService extends IInterface {

	String getCurrentDefaultTypefaceHashCode();

	int setDefaultTypeface(String typefaceName,
			String weightName) throws android.os.RemoteException;

	public static abstract class Stub extends Binder implements IFontManagerService {
		private static final String DESCRIPTOR = "com.transsion.os.typeface.IFontManagerService";
		/**
		 * Stub.onTransact and Proxy must use the same codes, or calls reach the wrong method.
		 */
		static final int TRANSACTION_setDefaultTypeface = 1;
		static final int TRANSACTION_getCurrentDefaultTypefaceHashCode = 2;

		public Stub() {
			// Every enforceInterface call checks against this same descriptor, or calls are rejected.
			attachInterface(this, DESCRIPTOR);
		}

		public static IFontManagerService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}

			// When the binder lives in this process, this returns the Stub registered by
			// attachInterface, so local callers skip parceling.
			IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);

			if (localInterface instanceof IFontManagerService) {
				return (IFontManagerService) localInterface;
			}

			return new Proxy(obj);
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			try {
				switch (code) {
				default:
					return super.onTransact(code, data, reply, flags);

				// The reply carries the descriptor so callers can identify the interface.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_setDefaultTypeface:
					data.enforceInterface(DESCRIPTOR);
					// Arguments are read in the order Proxy writes them: typeface name first, then
					// weight name.
					int res = setDefaultTypeface(data.readString(), data.readString());
					// The reply must start with the exception header, because Proxy calls
					// readException before it reads the value.
					reply.writeNoException();
					reply.writeInt(res);
					return true;
				case TRANSACTION_getCurrentDefaultTypefaceHashCode:
					data.enforceInterface(DESCRIPTOR);
					String result = getCurrentDefaultTypefaceHashCode();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
			} catch (Throwable t) {
				// A throwable from the service method propagates as it is and is not written into
				// the reply.
				throw sneakyThrow(t);
			}
		}

		public IBinder asBinder() {
			return this;
		}

		// Rethrows any throwable, checked ones included, without declaring it.
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}

		private static class Proxy implements IFontManagerService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public int setDefaultTypeface(String typefaceName, String weightName) {
				try {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						data.writeInterfaceToken(DESCRIPTOR);
						data.writeString(typefaceName);
						data.writeString(weightName);
						// Flag 0 waits for the reply.
						this.mRemote.transact(TRANSACTION_setDefaultTypeface, data, reply, 0);
						// Rethrows any exception the remote side recorded, so an error result is
						// never read as a value.
						reply.readException();
						return reply.readInt();
					} finally {
						// Both parcels go back to the pool even when transact or readException
						// throws.
						reply.recycle();
						data.recycle();
					}
				} catch (Throwable t) {
					throw sneakyThrow(t);
				}
			}

			public String getCurrentDefaultTypefaceHashCode() {
				try {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						data.writeInterfaceToken(DESCRIPTOR);
						this.mRemote.transact(TRANSACTION_getCurrentDefaultTypefaceHashCode, data, reply, 0);
						reply.readException();
						return reply.readString();
					} finally {
						reply.recycle();
						data.recycle();
					}
				} catch (Throwable t) {
					throw sneakyThrow(t);
				}
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}
}
