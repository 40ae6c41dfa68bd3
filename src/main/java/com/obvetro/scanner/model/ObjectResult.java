package com.obvetro.scanner.model;

import com.obvetro.scanner.R;

/**
 * An object kind offered for image recognition. scene is the Baidu image-recognition scene key
 * sent in the request and read back from the reply (result.&lt;scene&gt;).
 */
public final class ObjectResult implements CategoryItem {

	public enum ObjectKind {
		ALL("通用物体", "advanced_general"),
		Animal("动物", "animal"),
		Plant("植物", "plant"),
		Brand("品牌商标", "logo_search"),
		Fruit("果蔬", "ingredient"),
		Food("菜品", "dishs"),
		Wine("红酒", "red_wine"),
		Coin("货币", "currency"),
		Architecture("地标", "landmark");

		final String label;
		final String scene;

		ObjectKind(String label, String scene) {
			this.label = label;
			this.scene = scene;
		}
	}

	public final ObjectKind kind;
	/** Same value as kind. */
	public final ObjectKind type;
	public final int icon;
	public final String name;
	public final String scene;

	public ObjectResult(ObjectKind kind) {
		this.kind = kind;
		this.type = kind;
		this.icon = R.drawable.dialog_complete_image;
		this.name = kind.label;
		this.scene = kind.scene;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getIconRes() {
		return icon;
	}

	@Override
	public String getDisplayName() {
		return getName();
	}
}
