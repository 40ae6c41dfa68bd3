package com.obvetro.scanner.model;

import com.obvetro.scanner.R;

/**
 * A card kind offered for card recognition. kind.name() travels in intents and picks the Baidu
 * endpoint in CloudApi.recognizeCard.
 */
public final class CardResult implements CategoryItem {

	public enum CardKind {
		IDCard("身份证", R.drawable.puzzle_idcard),
		BankCard("银行卡", R.drawable.dialog_complete_card),
		BusinessLicense("营业执照", R.drawable.dialog_complete_card),
		Passport("护照", R.drawable.dialog_complete_card),
		VehicleLicense("行驶证", R.drawable.dialog_complete_card),
		DriverLicense("驾驶证", R.drawable.dialog_complete_card);

		final String label;
		final int icon;

		CardKind(String label, int icon) {
			this.label = label;
			this.icon = icon;
		}
	}

	public final CardKind kind;
	/** Same value as kind. */
	public final CardKind type;
	public final int iconRes;
	public final String name;

	public CardResult(CardKind kind) {
		this.kind = kind;
		this.type = kind;
		this.iconRes = kind.icon;
		this.name = kind.label;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getIconRes() {
		return iconRes;
	}

	@Override
	public String getDisplayName() {
		return getName();
	}
}
