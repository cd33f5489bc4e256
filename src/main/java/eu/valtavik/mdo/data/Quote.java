/*
 * Plain data holder for one quote line, filled from a JSON object by the second constructor or
 * field by field through the public fields and setters. The JSON constructor reads each key on its
 * own. The string getters turn a missing value into an empty string, so a half-filled object can
 * still be shown without null checks.
 */
package eu.valtavik.mdo.data;

import eu.valtavik.mdo.misc.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Quote {
	// variables:
	public long quoteId_m; // JSON Object's "id"
	public double amount_m = 0; // JSON Object's "amount"
	public long companyId_m; // JSON Object's "company"
	public double price_m = 0; // JSON Object's "price"
	public double vat_m = 0; // JSON Object's "vat"
	private String description_m; // JSON Object's "description"
	private String identifier_m; // JSON Object's "identifier"
	private String material_m; // JSON Object's "material"
	private String name_m; // JSON Object's "name"
	private String stage_m; // JSON Object's "stage"
	private String unit_m; // JSON Object's "unit"
	public long timestamp_m; // JSON Object's "timestamp", converted to UNIX time

	/**
	 * Not read by the JSON constructor; these stay 0 unless the caller assigns them.
	 */
	public long templateId_m;
	public long packageId_m;
	public boolean isNotTemplate_m; // JSON Object's "visibility", non-zero means not a template

	public Quote() {

	}

	/**
	 * Each key is read in its own try block, so a missing or wrongly typed key only prints a stack
	 * trace and leaves that field at its default (0, null or false) while the remaining keys are
	 * still read.
	 */
	public Quote(JSONObject json) {
		try {
			quoteId_m = json.getLong("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			amount_m = json.getDouble("amount");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			companyId_m = json.getLong("company");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			price_m = json.getDouble("price");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			vat_m = json.getDouble("vat");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			description_m = json.getString("description");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			identifier_m = json.getString("identifier");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			material_m = json.getString("material");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			name_m = json.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			stage_m = json.getString("stage");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			unit_m = json.getString("unit");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// The timestamp arrives as a string and is converted through Utils; only the
			// JSONException from reading the key is caught here.
			String timestampStr = json.getString("timestamp");
			timestamp_m = Utils.finnishTimeStringToUnixTime(timestampStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Any non-zero value counts: visibility 0 gives false, while 1 or 2 gives true.
			int isNotTemplateInt = json.getInt("visibility");
			isNotTemplate_m = isNotTemplateInt != 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the empty string back into the field the first time it finds null, and the other
	 * string getters below do the same; a setter given null is undone by the next get.
	 */
	public String getDescription() {
		if (description_m == null) {
			description_m = "";
		}
		return description_m;
	}

	public void setDescription(String description) {
		description_m = description;
	}

	public String getIdentifier() {
		if (identifier_m == null) {
			identifier_m = "";
		}
		return identifier_m;
	}

	public void setIdentifier(String identifier) {
		identifier_m = identifier;
	}

	public String getMaterial() {
		if (material_m == null) {
			material_m = "";
		}
		return material_m;
	}

	public void setMaterial(String material) {
		material_m = material;
	}

	public String getName() {
		if (name_m == null) {
			name_m = "";
		}
		return name_m;
	}

	public void setName(String name) {
		name_m = name;
	}

	public String getStage() {
		if (stage_m == null) {
			stage_m = "";
		}
		return stage_m;
	}

	public void setStage(String stage) {
		stage_m = stage;
	}

	public String getUnit() {
		if (unit_m == null) {
			unit_m = "";
		}
		return unit_m;
	}

	public void setUnit(String unit) {
		unit_m = unit;
	}
}
