/*
 * Reads usb-device elements from an XML resource into immutable filters and tests devices against
 * them. Each missing attribute is stored as -1, which then matches any value. A device matches
 * when its vendor and product ids fit and the class, subclass and protocol of either the device
 * itself or any one of its interfaces fit.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * xmlリソースの&lt;usb-device&gt;要素(マニフェストのUSBフィルターと同じ書式)で機器を絞り込むためのフィルター
 * 属性が無い項目(-1)は任意の値に一致する
 */
public final class DeviceFilter {
	public final int vendorId;
	public final int productId;
	public final int clazz;
	public final int subclass;
	public final int protocol;

	private DeviceFilter(final int vendorId, final int productId, final int clazz, final int subclass, final int protocol) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.clazz = clazz;
		this.subclass = subclass;
		this.protocol = protocol;
	}

	public static List<DeviceFilter> getDeviceFilters(final Context context, final int deviceFilterXmlId) {
		final List<DeviceFilter> result = new ArrayList<DeviceFilter>();
		// try-with-resources closes the parser even when reading fails.
		try (final XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId)) {
			// Only start tags named usb-device produce a filter, so other elements are skipped. A
			// resource with no such tag returns an empty list.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if ((event == XmlPullParser.START_TAG) && "usb-device".equals(parser.getName())) {
					result.add(new DeviceFilter(
						parser.getAttributeIntValue(null, "vendor-id", -1),
						parser.getAttributeIntValue(null, "product-id", -1),
						parser.getAttributeIntValue(null, "class", -1),
						parser.getAttributeIntValue(null, "subclass", -1),
						parser.getAttributeIntValue(null, "protocol", -1)));
				}
			}
		} catch (final Exception e) {
			// Any resource or parse error is rethrown unchecked, with the original cause kept.
			throw new IllegalArgumentException("failed to read the device filter", e);
		}
		return result;
	}

	/**
	 * 機器自体または機器のいずれかのインターフェースのクラスが一致すればtrue
	 */
	public boolean matches(final UsbDevice device) {
		// The ids are checked once for the whole device, before any class test.
		if (((vendorId != -1) && (device.getVendorId() != vendorId))
			|| ((productId != -1) && (device.getProductId() != productId))) {
			return false;
		}
		// When the device-level triple fails, each interface is tried in order and the first hit
		// wins.
		if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
			return true;
		}
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			final UsbInterface intf = device.getInterface(i);
			if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
				return true;
			}
		}
		return false;
	}

	private boolean matches(final int clazz, final int subclass, final int protocol) {
		// Example: a filter with class 14, subclass -1 and protocol -1 accepts class 14 with any
		// subclass and protocol.
		return ((this.clazz == -1) || (clazz == this.clazz))
			&& ((this.subclass == -1) || (subclass == this.subclass))
			&& ((this.protocol == -1) || (protocol == this.protocol));
	}
}
