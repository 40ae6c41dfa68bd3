package com.obvetro.scanner.model;

import com.obvetro.scanner.R;

/**
 * A receipt / invoice kind offered for receipt recognition. kind.name() travels in intents and
 * picks the Baidu endpoint in CloudApi.recognizeCard.
 */
public final class DocType implements CategoryItem {

	public enum DocTypeKind {
		VatInvoice("增值税发票"),
		QuotaInvoice("定额发票"),
		Invoice("机打发票"),
		TrainTicket("火车票"),
		TaxiReceipt("出租车票"),
		Receipt("通用票据");

		final String label;

		DocTypeKind(String label) {
			this.label = label;
		}
	}

	public final DocTypeKind kind;
	/** Same value as kind. */
	public final DocTypeKind type;
	public final int icon;
	public final String name;

	public DocType(DocTypeKind kind) {
		this.kind = kind;
		this.type = kind;
		this.icon = R.drawable.dialog_complete_receipt;
		this.name = kind.label;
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
