/*
 * Keeps four server settings, rs, cs, ms and ttl, on a shared instance created on first use, with
 * built-in defaults returned while a value is null. The no-argument constructor starts a
 * background GET to rs. It calls /register with device details when no client id is known,
 * otherwise /resolve with the client id, usage count and app version. PostExecute then parses the
 * JSON reply and stores clientId and whichever settings it holds on the shared instance. It then
 * passes all four effective values to page script through setResolverVariables, each escaped by
 * jsEscape.
 */
package co.mimezo.AndroidPhone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class NdResolver extends NdBaseClass {

	/**
	 * Null until set; getResolverValues substitutes the matching default_ value.
	 */
	private String rs, cs, ms, ttl;
	private static NdResolver _Resolve;
	final String default_rs = "http://app.example", default_cs = "http://app.example", default_ms = "http://media.example", default_ttl = "600";
	public NdResolver() {
		setResolverValues();
	}

	/**
	 * Starts no request, and the object it builds is not the one getInstance returns.
	 */
	public NdResolver(String ms, String rs, String cs, String ttl) {

		this.ms = ms;
		this.rs = rs;
		this.cs = cs;
		this.ttl = ttl;
		NdPageManager.debug("NdResolver/NdResolver","NdResolver:this.ttl:" + this.ttl);

	}

	/**
	 * param is compared by reference, so callers pass these literals; any other name returns null.
	 */
	public String getResolverValues(String param) {
		
		if (param == "cs") {
			NdPageManager.debug("NdResolver/getResolverValues","getResolverValues:cs:" + cs);
			return cs != null?cs:default_cs;
		} else if (param == "rs") {
			NdPageManager.debug("NdResolver/getResolverValues","getResolverValues:rs:" + rs);
			return rs != null?rs:default_rs;
		} else if (param == "ttl") {
			NdPageManager.debug("NdResolver/getResolverValues","getResolverValues:ttl:" + ttl);
			return ttl != null?ttl:default_ttl;
		} else if (param == "ms") {
			return ms != null?ms:default_ms;
		}
		return null;
	}

	/**
	 * The first call constructs the instance, which also starts the resolver request; later calls
	 * return that same object.
	 */
	public static NdResolver getInstance() {
		NdAutoWallPaper.debug("NdResolver/getInstance","NdResolver/getInstance");
		if (_Resolve == null) {
			_Resolve = new NdResolver();
		}
		return _Resolve;

	}

	/**
	 * Names are matched by reference; an unknown name changes nothing, and a null val makes
	 * getResolverValues return the default again.
	 */
	public void setResolver(String param, String val) {
		if (param == "cs") {
			cs = val;
		}
		if (param == "ms") {
			ms = val;
		}
		if (param == "rs") {
			rs = val;
		}
		if (param == "ttl") {
			ttl = val;
		}
	}

	public void setResolverValues() {
		NdPageManager.debug("NdResolver/setResolverValues","setResolverValues");
		// PostExecute reads jsonResponseText, which asyncExecute fills, so it must run after
		// asyncExecute.
		NiAsyncTask resolver = new NiAsyncTask() {
			// Starts as an error object, so a failed request leaves this text for PostExecute. It
			// has none of the resolver's keys, so nothing is updated.
			String jsonResponseText = "{\"Error\":\"Server Error\"}";

			@Override
			public Object getParam(String string) {
				return null;
			}

			@Override
			public void setParam(String string, Object valueObj) {

			}

			@Override
			public Object asyncExecute() {
				NdPageManager.debug("NdResolver/setResolverValues","setResolverValues:asyncExecute:");
				HttpClient Client = new DefaultHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				try {
					// If the package lookup fails, the request still goes out with an empty v=.
					String versionName = "";
					try {
						versionName = NdPageManager.getActivity().getPackageManager().getPackageInfo( NdPageManager.getActivity().getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// For client id abc, usage count 5 and version 1.2 this gives
					// /resolve?c=abc&u=5&v=1.2. These values are not URL-encoded, unlike the
					// /register parameters below.
					String req_param = "/resolve?c="+ NdAndroidPhone.getClientId()+"&u="+NdAndroidPhone.usageCount+"&v="+versionName;
					if(NdAndroidPhone.getClientId() == null || NdAndroidPhone.getClientId() == ""){
						// Not registered yet: register this device instead of resolving
						Context context = NdAndroidPhone.getContext();
						TelephonyManager telephonyManager = (TelephonyManager) context
							      .getSystemService(Context.TELEPHONY_SERVICE);
						
						// Uri.encode percent-escapes each device value so spaces or symbols in the
						// model name keep the query intact.
						req_param = "/register?model="+Uri.encode(Build.MODEL)+"&version="+Uri.encode(Build.VERSION.RELEASE)+"&device_id="+Uri.encode(telephonyManager.getDeviceId());

					}
					NdPageManager.debug("NdResolver/setResolverValues","&&&&req_param:"+getResolverValues("rs")+req_param);
					// Reads rs from this instance, which during the no-argument constructor is
					// still null, so the first request goes to default_rs.
					HttpGet httpget = new HttpGet(getResolverValues("rs")+req_param);
					// BasicResponseHandler returns the body as a string. For a status of 300 or
					// above it throws HttpResponseException, a ClientProtocolException, so
					// jsonResponseText keeps its error object.
					jsonResponseText = Client.execute(httpget,
							responseHandler);
					NdPageManager.debug("NdResolver/setResolverValues","setResolverValues:jsonResponseText:" + jsonResponseText);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Returns true whether or not the request succeeded; PostExecute tells the cases
				// apart only by the text.
				return true;
			}

			@Override
			public void PostExecute() {
				JSONObject ListObject;
				try {
					ListObject = new JSONObject(jsonResponseText);
					NdPageManager.debug("NdResolver/setResolverValues","&&&&setResolverValues:ListObjectt:" + ListObject);
					// An empty object, {}, updates nothing and makes no script call.
					if (ListObject.length()> 0) {
						 
						NdPageManager.debug("NdResolver/setResolverValues","&&&setResolverValues:GOT RSOLVER clientId:" + (String) ListObject .opt("clientId"));

						// JSONObject.opt gives null for a missing key, so a response lacking
						// clientId, ms, cs, rs or ttl keeps the value held for it.
						if(ListObject
								.opt("clientId") != null && !"undefined".equals(ListObject
								.opt("clientId"))){
						NdPageManager.debug("NdResolver/setResolverValues","&&&setResolverValues:GOT RSOLVER clientId:" + (String) ListObject .get("clientId"));
						NdAndroidPhone.setClientId((String) ListObject
								.get("clientId"));
						}
						if (ListObject.opt("ms") != null) {
							// These writes go to the shared instance from getInstance, which may
							// not be the object that made the request.
							NdResolver.getInstance().ms = (String) ListObject .get("ms");
						}
						if (ListObject.opt("cs") != null) {
							NdResolver.getInstance().cs = (String) ListObject .get("cs");
						}
						if (ListObject.opt("rs") != null) {
							NdResolver.getInstance().rs = (String) ListObject .get("rs");
						}
						if (ListObject.opt("ttl") != null) {
							// ttl must arrive as a JSON string such as "600"; a number would fail
							// the String cast, which the JSONException catch does not handle.
							NdResolver.getInstance().ttl = (String) ListObject .get("ttl");
						}
						NdPageManager.debug("NdResolver/setResolverValues","setResolverValues:GOT RSOLVER after setting:" + NdResolver.getInstance().cs);
						// Sends effective values, so if the reply held only rs, the cs, ms and ttl
						// values sent are the held ones or their defaults.
						NdWebClient.executeCallback("setResolverVariables('"
								+ jsEscape(NdResolver.getInstance().getResolverValues("cs"))
								+ "','"
								+ jsEscape(NdResolver.getInstance().getResolverValues(
										"rs"))
								+ "','"
								+ jsEscape(NdResolver.getInstance().getResolverValues(
										"ms"))
								+ "','"
								+ jsEscape(NdResolver.getInstance().getResolverValues(
										"ttl")) + "')");

					}

				} catch (JSONException e) {

					// A body that is not JSON, such as an HTML error page, lands here and leaves
					// every setting unchanged.
					e.printStackTrace();
				}

			}

			

		};

		NdAsyncClient ayncTask = new NdAsyncClient(resolver);
		ayncTask.execute();

	}
	public static void registerClient(){
		
	}

	private static String jsEscape(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == ':' || c == '/' || c == '-' || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}


}
