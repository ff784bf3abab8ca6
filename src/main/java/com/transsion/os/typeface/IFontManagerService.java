package com.transsion.os.typeface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract interface IFontManagerService extends IInterface {

	public abstract String getCurrentDefaultTypefaceHashCode();

	public abstract int setDefaultTypeface(String typefaceName,
			String weightName) throws android.os.RemoteException;

	public static abstract class Stub extends Binder implements IFontManagerService {
		private static final String DESCRIPTOR = "com.transsion.os.typeface.IFontManagerService";
		static final int TRANSACTION_setDefaultTypeface = 1;
		static final int TRANSACTION_getCurrentDefaultTypefaceHashCode = 2;

		public Stub() {
			// This literal must equal DESCRIPTOR and every enforceInterface string, or calls are
			// rejected.
			attachInterface(this, "com.transsion.os.typeface.IFontManagerService");
		}

		public static IFontManagerService asInterface(IBinder paramIBinder) {
			if (paramIBinder == null) {
				return null;
			}

			IInterface localIInterface = paramIBinder
					.queryLocalInterface("com.transsion.os.typeface.IFontManagerService");

			// A same-process binder yields the local object, so calls skip parceling.
			if ((localIInterface != null)
					&& ((localIInterface instanceof IFontManagerService))) {
				return (IFontManagerService) localIInterface;
			}

			return new Proxy(paramIBinder);
		}

		public boolean onTransact(int paramInt1, Parcel paramParcel1,
				Parcel paramParcel2, int paramInt2) {
			try {
				switch (paramInt1) {
				default:
					return super.onTransact(paramInt1, paramParcel1, paramParcel2,
							paramInt2);

				// This value is IBinder.INTERFACE_TRANSACTION; the reply carries the descriptor so
				// callers can identify the interface.
				case 1598968902:
					paramParcel2
							.writeString("com.transsion.os.typeface.IFontManagerService");
					return true;

				case 1:
					paramParcel1
							.enforceInterface("com.transsion.os.typeface.IFontManagerService");
					// Strings are read in the order Proxy writes them, typefaceName then
					// weightName; swapping either side mixes them up.
					int res = setDefaultTypeface(paramParcel1.readString(),
							paramParcel1.readString());
					// Proxy calls readException before reading the result, so this marker must
					// come first.
					paramParcel2.writeNoException();
					paramParcel2.writeInt(res);
					return true;
				case 2:
					paramParcel1
							.enforceInterface("com.transsion.os.typeface.IFontManagerService");
					String result = getCurrentDefaultTypefaceHashCode();
					paramParcel2.writeNoException();
					paramParcel2.writeString(result);
					return true;
				}
			} catch (Throwable t) {
				// Checked exceptions such as RemoteException pass through undeclared, so callers
				// can receive them unchecked.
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
					Parcel localParcel1 = Parcel.obtain();
					Parcel localParcel2 = Parcel.obtain();
					try {
						localParcel1
								.writeInterfaceToken("com.transsion.os.typeface.IFontManagerService");
						localParcel1.writeString(typefaceName);
						localParcel1.writeString(weightName);
						// Code 1 must match TRANSACTION_setDefaultTypeface and the case label;
						// flag 0 waits for the reply.
						this.mRemote.transact(1, localParcel1, localParcel2, 0);
						localParcel2.readException();
						int i = localParcel2.readInt();
						return i;
					} finally {
						// Recycling in finally returns both parcels to the pool even when transact
						// throws.
						localParcel2.recycle();
						localParcel1.recycle();
					}
				} catch (Throwable t) {
					throw sneakyThrow(t);
				}
			}

			public String getCurrentDefaultTypefaceHashCode() {
				try {
					Parcel localParcel1 = Parcel.obtain();
					Parcel localParcel2 = Parcel.obtain();
					try {
						localParcel1
								.writeInterfaceToken("com.transsion.os.typeface.IFontManagerService");
						this.mRemote.transact(2, localParcel1, localParcel2, 0);
						localParcel2.readException();
						String str = localParcel2.readString();
						return str;
					} finally {
						localParcel2.recycle();
						localParcel1.recycle();
					}
				} catch (Throwable t) {
					throw sneakyThrow(t);
				}
			}

			public String getInterfaceDescriptor() {
				return "com.transsion.os.typeface.IFontManagerService";
			}
		}
	}
}
