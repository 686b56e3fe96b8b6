/*
 * Static helpers that start each screen of the app from any Context. Every method builds an
 * explicit Intent for one activity, attaches the extras that screen expects, adds
 * FLAG_ACTIVITY_NEW_TASK and calls startActivity. The flag is what lets callers pass an
 * application or other non-Activity context, as StoreSearchActivity does. The extra keys, such as
 * "camp_id", "order_id", "city" and "keywords", are the contract with the target screens, so
 * renaming one here requires the same change where the extras are read. None of these methods
 * return a result; screens that need one must be started another way.
 */
package com.miritra.app.ui;

import android.content.Context;
import android.content.Intent;

import com.miritra.app.ServiceDetailActivity;

public class UIHelper {
	/**
	 * Public mutable static shared by the whole process, starting as "1". Any class can overwrite
	 * it at any time.
	 */
	public static String token = "1";

	public static void showLoginActivity(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		// Starting an activity from a non-Activity context requires this flag, so leaving it out
		// would make calls with an application context fail.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showRegisterActivity(Context context) {
		Intent intent = new Intent(context, RegisterActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showIndexActivity(Context context) {
		Intent intent = new Intent(context, IndexActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showCampsiteActivity(Context context) {
		Intent intent = new Intent(context, CampsiteActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Null city or keywords are stored as null extras, so the target gets null from getStringExtra
	 * and must check for it.
	 */
	public static void showCampsiteSearchActivity(Context context,String city,String keywords) {
		Intent intent = new Intent(context, CampsiteSearchActivity.class);
		intent.putExtra("city", city);
		intent.putExtra("keywords", keywords);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	/**
	 * Sets only the boolean "isService" to true. No city or keywords are passed, so the target has
	 * to read that flag to choose its mode.
	 */
	public static void showCampsiteSearchForServiceActivity(Context context) {
		Intent intent = new Intent(context, CampsiteSearchActivity.class);
		intent.putExtra("isService", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	public static void showRentCarActivity(Context context) {
		Intent intent = new Intent(context, RentCarActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showRentCarListActivity(Context context) {
		Intent intent = new Intent(context, RentCarListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showRentCarDetailActivity(Context context) {
		Intent intent = new Intent(context, RentCarDetailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * The order id is passed unchanged under "order_id". This method does not validate it.
	 */
	public static void showRentCarDetailViewActivity(Context context,String order_id) {
		Intent intent = new Intent(context, RentCarDetailViewActivity.class);
		intent.putExtra("order_id", order_id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showWithMeActivity(Context context) {
		Intent intent = new Intent(context, WithmeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showCampaignActivity(Context context) {
		Intent intent = new Intent(context, CampaignActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showUserActivity(Context context) {
		Intent intent = new Intent(context, PersonCenterActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * The campsite id goes under "camp_id"; StoreSearchActivity calls this with the tapped
	 * campsite's id.
	 */
	public static void showCampsiteDetailActivity(Context context,String camp_id) {
		Intent intent = new Intent(context,CampsiteDetailActivity.class);
		intent.putExtra("camp_id", camp_id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Uses the same "camp_id" key as the detail screen, so either screen can be opened with one
	 * id.
	 */
	public static void showCampsiteMiritraDateActivity(Context context,String camp_id) {
		Intent intent = new Intent(context, CampsiteDateChooseActivity.class);
		intent.putExtra("camp_id", camp_id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showCampsiteMiritraActivity(Context context) {
		Intent intent = new Intent(context, CampsiteMiriTraActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showCampsiteMiritraReserveActivity(Context context) {
		Intent intent = new Intent(context, CampsiteMiriTraReserveActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showLongPersonAddActivity(Context context) {
		Intent intent = new Intent(context, LongStayAddActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * "isPerson" is passed through as given; this method sets no default.
	 */
	public static void showLongPersonActivity(Context context,boolean isPerson) {
		Intent intent = new Intent(context, LongStayActivity.class);
		intent.putExtra("isPerson", isPerson);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showLikeActivity(Context context) {
		Intent intent = new Intent(context, LikeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showSettingsActivity(Context context) {
		Intent intent = new Intent(context, SettingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showChangePasswordActivity(Context context) {
		Intent intent = new Intent(context, ChangePasswordActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showAboutActivity(Context context) {
		Intent intent = new Intent(context, AboutActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showOpinionActivity(Context context) {
		Intent intent = new Intent(context, OpinionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * "flag" is an int passed through as-is. Its meaning is defined by the receiving screen, not
	 * here.
	 */
	public static void showRecommendActivity(Context context,String order_id,String name,int flag) {
		Intent intent = new Intent(context, RecommendActivity.class);
		intent.putExtra("order_id", order_id);
		intent.putExtra("name", name);
		intent.putExtra("flag", flag);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showOrderActivity(Context context) {
		Intent intent = new Intent(context, OrderListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Same "order_id" key as showRentCarDetailViewActivity and showServiceDetail; the key has to
	 * stay aligned across all three target screens.
	 */
	public static void showCampsiteMiriTraReserveDetailActivity(Context context,String order_id) {
		Intent intent = new Intent(context, CampsiteMiriTraReserveDetailActivity.class);
		intent.putExtra("order_id", order_id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * ServiceDetailActivity is imported from the com.miritra.app package rather than this ui
	 * package.
	 */
	public static void showServiceDetail(Context context,String order_id) {
		Intent intent = new Intent(context, ServiceDetailActivity.class);
		intent.putExtra("order_id", order_id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showServiceActivity(Context context) {
		Intent intent = new Intent(context, ServiceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showGetBackPasswordActivity(Context context) {
		Intent intent = new Intent(context, GetBackPasswordActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showMoreCommentActivity(Context context,String camp_id) {
		Intent intent = new Intent(context, CampsiteCommentMoreActivity.class);
		intent.putExtra("camp_id", camp_id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showPublishActivity(Context context) {
		Intent intent = new Intent(context, WithMePublishActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void showJoinActivity(Context context) {
		Intent intent = new Intent(context, JoinActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Passes only the campsite id. Prices and service details are not sent from here.
	 */
	public static void showService2Activity(Context context,String camp_id) {
		Intent intent = new Intent(context, Service2Activity.class);
		intent.putExtra("camp_id", camp_id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The parameters come in the order serviceId then campId, but the extras are keyed by name, so
	 * a caller that swaps the two strings sends each id under the wrong key without any error.
	 */
	public static void showService2BuyActivity(Context context,String serviceId,String campId,int price,String type,String name) {
		Intent intent = new Intent(context, ServiceBuyActivity.class);
		intent.putExtra("camp_id", campId);
		intent.putExtra("service_id", serviceId);
		intent.putExtra("price", price);
		intent.putExtra("type", type);
		intent.putExtra("name", name);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
