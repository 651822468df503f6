/*
 * Tab for flag "1". A row opens zhifu with the row's jine under both the "zhifu" and "money"
 * extras, and its id as "num".
 */
package com.dalrarel.dasi.student;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/** 待付款: accepted orders, paid in zhifu. */
public class Activity2 extends DingdanTab {
	@Override
	protected int layout() {
		return R.layout.page2;
	}

	@Override
	protected String flag() {
		return "1";
	}

	@Override
	protected Intent rowIntent(JSONObject obj) throws JSONException {
		Intent intent = new Intent(this, zhifu.class);
		intent.putExtra("zhifu", obj.getString("jine"));
		intent.putExtra("money", obj.getString("jine"));
		intent.putExtra("num", obj.getString("id"));
		return intent;
	}
}
