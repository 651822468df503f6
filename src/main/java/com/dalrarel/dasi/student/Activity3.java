/*
 * Tab for flag "3". A row opens DingdanXiangxi with the row's id as the "num" extra and its pid as
 * the "id" extra.
 */
package com.dalrarel.dasi.student;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/** 进行中: paid orders. */
public class Activity3 extends DingdanTab {
	@Override
	protected int layout() {
		return R.layout.page3;
	}

	@Override
	protected String flag() {
		return "3";
	}

	@Override
	protected Intent rowIntent(JSONObject obj) throws JSONException {
		Intent intent = new Intent(this, DingdanXiangxi.class);
		intent.putExtra("num", obj.getString("id"));
		intent.putExtra("id", obj.getString("pid"));
		return intent;
	}
}
