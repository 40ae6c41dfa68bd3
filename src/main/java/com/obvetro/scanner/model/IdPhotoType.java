package com.obvetro.scanner.model;

import com.obvetro.scanner.R;

/**
 * An ID photo size. type 0..2 matches IDPhotoActivity's pixel specs: 0 one inch (500x700),
 * 1 two inch (700x980), 2 ID card (520x640). Other types are treated as 0.
 */
public final class IdPhotoType {

	private static final String[] NAMES = {"一寸", "二寸", "身份证"};
	private static final String[] SIZES = {"25×35mm", "35×49mm", "26×32mm"};
	private static final int[] ICONS = {R.drawable.member_idphoto, R.drawable.member_idphoto,
			R.drawable.puzzle_idcard};

	public final int type;
	/** Same value as type. */
	public final int typeId;
	public final String name;
	public final String value;
	/** Same value as value. */
	public final String sizeText;
	public final int icon;
	/** Same value as icon. */
	public final int iconRes;

	public IdPhotoType(int type) {
		this.type = type;
		this.typeId = type;
		int i = type >= 0 && type < NAMES.length ? type : 0;
		this.name = NAMES[i];
		this.value = SIZES[i];
		this.sizeText = value;
		this.icon = ICONS[i];
		this.iconRes = icon;
	}
}
