/*
 * set fills slots of the shared ST.n array with the class names and the declared field names of
 * RootCheckElement, RootCheckInfo, AppCheck and TamperDetectionElement. For each class it builds
 * an instance with distinct probe values: the numbers 100, 101 and 102, a random string, a
 * DummyContext or a map. It then reads every declared field by reflection and records, under a
 * fixed index, the name of the field whose value matches each probe. ST.n must exist before set is
 * called, and setName refuses to overwrite a slot, so a second call on the same array fails.
 */
package com.telsarix.enginesdk.rc;

import com.telsarix.enginesdk.DummyContext;
import com.telsarix.enginesdk.SDKUtils;
import com.telsarix.enginesdk.ST;

import java.lang.reflect.Field;
import java.util.HashMap;

public class RCSymTable {

//	RootCheckElement
//	 > 41
//	   > 42 : context
//	   > 43 : options
//	   > 44 : interval
//	   > 45 : checkScopes
//	   > 141 : checkPropertyMap

//	RootCheckInfo
//	 > 46
//	   > 47 : ruleID
//	   > 48 : description
//	   > 49 : detectedType
//	   > 133 : reason

//	AppCheck
//	 > 50
//	   > 51 : result
//	   > 52 : description

//	TamperDetectionElement
//	 > 103
//	   > 104 : context

	@SuppressWarnings("unchecked")
	public static void set() throws InstantiationException {

		setName(41, RootCheckElement.class.getName());
		Field[] fields = null;
		// Giving options, interval and checkScopes the distinct values 100, 101 and 102 means each
		// boxed field value can match only one branch below.
		RootCheckElement rootCheckElement = new RootCheckElement(new DummyContext(), 100, 101, 102, new HashMap<String, String>());
		try {
			fields = RootCheckElement.class.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				// Primitive fields come back boxed, so they are compared with
				// Integer.valueOf(...).equals, while object fields are compared by identity with
				// ==.
				Object ref = field.get(rootCheckElement);

				if (ref == rootCheckElement.context) {
					setName(42, field.getName());
				} else if (Integer.valueOf(
						rootCheckElement.options).
						equals(ref)) {
					setName(43, field.getName());
				} else if (Integer.valueOf(
						rootCheckElement.interval).
						equals(ref)) {
					setName(44, field.getName());
				} else if (Integer.valueOf(
						rootCheckElement.checkScopes).
						equals(ref)) {
					setName(45, field.getName());
				} else if (rootCheckElement.checkPropertyMap == ref) {
					setName(141, field.getName());
				}
			}
		} catch (Throwable e) {
			// Any failure raised inside the loop is rewrapped here, including the
			// IllegalArgumentException that setName throws for an already-filled slot; the setName
			// call for the class name sits outside the try, so it throws unwrapped.
			throw new InstantiationException("Cannot get symbol of RootCheckElement," + e.toString());
		}

		setName(46, RootCheckInfo.class.getName());
		RootCheckInfo rootCheckInfo = new RootCheckInfo();
		rootCheckInfo.ruleID = 100;
		// A fresh random string is compared by reference, so only the field holding this exact
		// object matches index 48.
		rootCheckInfo.description = SDKUtils.randomString(10);
		rootCheckInfo.detectedType = 101;
		rootCheckInfo.reason = 102;
		try {
			fields = RootCheckInfo.class.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				Object ref = field.get(rootCheckInfo);
				if (Integer.valueOf(
						rootCheckInfo.ruleID).
						equals(ref)) {
					setName(47, field.getName());
				} else if (ref == rootCheckInfo.description) {
					setName(48, field.getName());
				} else if (Integer.valueOf(
						rootCheckInfo.detectedType).
						equals(ref)) {
					setName(49, field.getName());
				} else if (Integer.valueOf(
						rootCheckInfo.reason).
						equals(ref)) {
					setName(133, field.getName());
				}
			}

		} catch (Throwable e) {
			throw new InstantiationException("Cannot get symbol of RootCheckInfo, " + e.toString());
		}

		setName(50, AppCheck.class.getName());
		AppCheck appCheck = new AppCheck();
		appCheck.result = 100;
		appCheck.description = SDKUtils.randomString(10);
		try {
			fields = AppCheck.class.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				Object ref = field.get(appCheck);
				if (Integer.valueOf(
						appCheck.result).
						equals(ref)) {
					setName(51, field.getName());
				} else if (ref == appCheck.description) {
					setName(52, field.getName());
				}
			}

		} catch (Throwable e) {
			throw new InstantiationException("Cannot get symbol of AppCheck, " + e.toString());
		}

		setName(103, TamperDetectionElement.class.getName());
		TamperDetectionElement tamperDetectionElement = new TamperDetectionElement();
		// Only context is given a value, because index 104 is the only slot this class fills.
		tamperDetectionElement.context = new DummyContext();

		try {
			fields = TamperDetectionElement.class.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				Object ref = field.get(tamperDetectionElement);
				if (ref == tamperDetectionElement.context) {
					setName(104, field.getName());
				}
			}
		} catch (Throwable e) {
			throw new InstantiationException("Cannot get symbol of TamperDetectionElement, " + e.toString());
		}
	}

	/**
	 * Throws IllegalStateException when ST.n is null and IllegalArgumentException when the slot is
	 * already set; an index past the array's end, the highest used being 141, throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static void setName(int index, String str) {

		String[] n = ST.n;

		if (n == null) {
			throw new IllegalStateException("ST.n was not created ");
		} else {
			if (n[index] != null) {
				throw new IllegalArgumentException("Symbol Index [" + index + "] " + str + "is already used.");
			} else {
				n[index] = str;
			}
		}
	}
}
