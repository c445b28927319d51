// Stand-in for PanoramaGL for Android's PLViewType: the kind of panorama shown.
package com.android.panoramagl.enumeration;

public enum PLViewType {
	PLViewTypeUnknown, PLViewTypeCubeFaces
}
