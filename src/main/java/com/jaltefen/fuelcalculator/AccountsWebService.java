/*
 * Static helpers that talk to a remote JSON web service: they check that the service is reachable,
 * register and log in an account, and pull or push car and trip records for syncing. Each call
 * builds its own HttpClient and sends UTF-8 URL-encoded form fields with an Application-Key
 * header. It reads the whole body as a JSON object and branches on its boolean "error" field.
 * Login stores the account name, email and API key through Utility, and every car and trip call
 * sends that stored key back as its Authorization header. Failures are logged and returned as null
 * or as sentinel strings, never thrown.
 */
package com.jaltefen.fuelcalculator;

import android.content.Context;
import android.util.Log;

import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance state and every method is static, so calls share only app resources and the
 * account values kept by Utility.
 */
public class AccountsWebService {

    private final static String LOG_TAG = "AccountsWebService";

    /**
     * Returns true only when the HTTPS probe succeeds and the test endpoint answers with JSON
     * whose "error" is false. A network failure, a non-JSON body or a missing or non-boolean
     * "error" field all give false.
     */
    public static boolean testConnection(Context context) {
        HttpClient httpClient = HttpClientBuilder.create().build();

        // Accepting only HTTPS
        boolean httpsAccepted = httpsAccepted();
        String phpUrl;
        // The probe is a separate request, so a reachable server costs two round trips before this
        // method can answer.
        if (httpsAccepted) {
            phpUrl = context.getString(R.string.web_service_test_url_https);
        } else {
            Log.e(LOG_TAG, "Error testing connection (HTTPS connection not accepted)");
            return false;
        }

        HttpPost httppost = new HttpPost(phpUrl);

        boolean error = true;

        try {
            httppost.addHeader("Application-Key", context.getString(R.string.web_service_application_key));

            HttpResponse response = httpClient.execute(httppost);

            HttpEntity entity = response.getEntity();
            String jsonResponse = EntityUtils.toString(entity);

            JSONObject reader = new JSONObject(jsonResponse);

            // getBoolean throws when "error" is absent or not a boolean, and the catch below turns
            // that into false.
            error = reader.getBoolean("error");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error testing connection: ", e);
            return false;
        }

        return !error;
    }

    /**
     * Returns one of three strings: "Success", "Email exists" or "Error". For example, an error
     * response carrying the duplicate-email message gives "Email exists", while any other error
     * message gives "Error".
     */
    public static String createAccount(Context context, String name, String email, String password) {
        HttpClient httpClient = HttpClientBuilder.create().build();
        String phpUrl = context.getString(R.string.web_service_register_url_https);
        HttpPost httppost = new HttpPost(phpUrl);

        boolean error = true;
        String message = "";

        // The catch covers I/O failures, a body that is not JSON, and a missing "error" or
        // "message" key.
        try {
            List<NameValuePair> params = new ArrayList<>(2);

            // Adding all the account parameters
            params.add(new BasicNameValuePair("name", name));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("password", password));

            // Url Encoding the POST parameters
            httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            httppost.addHeader("Application-Key", context.getString(R.string.web_service_application_key));

            // Making the POST request via httpClient
            HttpResponse response = httpClient.execute(httppost);

            HttpEntity entity = response.getEntity();
            String jsonResponse = EntityUtils.toString(entity);

            JSONObject reader = new JSONObject(jsonResponse);

            error = reader.getBoolean("error");
            // "message" is read even when "error" is false, so a success response without that key
            // throws and the method returns "Error".
            message = reader.getString("message");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error submitting or processing Register HTTP post request:", e);
            return "Error";
        }

        // Returns "Success"/"Error"/"Email exists", depending on what was received in the response
        if (!error) return "Success";
        else {
            // The comparison is exact and case-sensitive, so any other wording from the server
            // falls through to "Error".
            if (message.equals("Sorry, this email already exists")) return "Email exists";
            else return "Error";
        }
    }

    /**
     * On success it saves the account name, email and API key for later calls; the result strings
     * are "Success", "Incorrect credentials" or "Error".
     */
    public static String login(Context context, String email, String password) {
        HttpClient httpClient = HttpClientBuilder.create().build();
        String phpUrl = context.getString(R.string.web_service_login_url_https);
        HttpPost httppost = new HttpPost(phpUrl);

        boolean error = true;
        String message = "";
        String name = "";
        String apikey = "";

        try {
            List<NameValuePair> params = new ArrayList<>(2);

            // Adding all the account parameters
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("password", password));

            // Url Encoding the POST parameters
            httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            httppost.addHeader("Application-Key", context.getString(R.string.web_service_application_key));

            // Making the POST request via httpClient
            HttpResponse response = httpClient.execute(httppost);

            HttpEntity entity = response.getEntity();
            String jsonResponse = EntityUtils.toString(entity);

            JSONObject reader = new JSONObject(jsonResponse);

            error = reader.getBoolean("error");
            // Only the keys for the branch that was taken are required: an error response needs
            // just "message", and a success response needs "name", "email" and "apiKey".
            if (error) {
                message = reader.getString("message");
            } else {
                name = reader.getString("name");
                // The email parameter is overwritten with the value the server returns, so the
                // stored email is the server's copy rather than what the user typed.
                email = reader.getString("email");
                apikey = reader.getString("apiKey");
            }

            // All three values are read before anything is saved, so a missing key throws first
            // and nothing is stored.
            if (!error) {
                // Saving required account details in Shared Preferences
                Utility.setAccountName(context, name);
                Utility.setAccountEmail(context, email);
                Utility.setAccountApiKey(context, apikey);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error submitting or processing Login HTTP post request:", e);
            return "Error";
        }

        // Returns "Success"/"Error"/"Incorrect credentials", depending on what was received in the response
        if (!error) {
            // Returning success
            return "Success";
        }
        else {
            // This is also an exact string match; any other failure message maps to "Error".
            if (message.equals("Login failed. Incorrect credentials")) return "Incorrect credentials";
            else return "Error";
        }
    }

    /**
     * Returns the server's "cars" array, requested from the last locally synced car row version
     * onward. It returns null when the server reports an error and also on any exception, so
     * callers cannot tell those two cases apart, and they must handle null separately from an
     * empty array.
     */
    public static JSONArray getCarsToSync(Context context) {
        // A new database helper is created on each call, just to read the sync position.
        MySQLiteHelper db = new MySQLiteHelper(context);

        HttpClient httpClient = HttpClientBuilder.create().build();
        String phpUrl = context.getString(R.string.web_service_cars_sync_url_https);
        HttpPost httppost = new HttpPost(phpUrl);
        JSONArray cars = null;
        String rowVersion;
        // Syncing cars starting from the last synced car row version in the local database
        rowVersion = String.valueOf(db.getLastSyncedVehicleRowVersion());

        try {
            List<NameValuePair> params = new ArrayList<>(2);

            // Adding the row version parameter
            params.add(new BasicNameValuePair("row_version", rowVersion));

            // Url Encoding the POST parameters
            httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            // Adding headers
            httppost.addHeader("Application-Key", context.getString(R.string.web_service_application_key));
            // The header carries the API key exactly as Utility returns it, with no scheme prefix.
            // If login has not stored one, the value comes from whatever Utility holds for that
            // slot.
            httppost.addHeader("Authorization", Utility.getAccountApiKey(context));

            // Making the POST request via httpClient
            HttpResponse response = httpClient.execute(httppost);

            HttpEntity entity = response.getEntity();
            String jsonResponse = EntityUtils.toString(entity);

            JSONObject reader = new JSONObject(jsonResponse);

            Boolean error = reader.getBoolean("error");
            // If the server reports an error, return null
            if (error) return null;

            // getJSONArray throws when "cars" is missing or is not an array, which ends in the
            // catch and returns null.
            cars = reader.getJSONArray("cars");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting cars to sync from HTTP post request:", e);
            return null;
        }

        return cars;
    }

    /**
     * Returns {car_id, row_version} on success, {"error"} when the server sets "error", and
     * {"exception"} on any failure. Callers can tell the cases apart by array length or by the
     * first element. Numbers are sent as decimal strings, for example deleted 1 becomes "1".
     */
    public static String[] createCar(Context context, String name, String description, long referenceId,
                                     int deleted, long localTimestamp) {
        HttpClient httpClient = HttpClientBuilder.create().build();
        String phpUrl = context.getString(R.string.web_service_cars_url_https);
        HttpPost httppost = new HttpPost(phpUrl);

        // The list is built outside the try block; only encoding, the headers, the request and
        // parsing can reach the catch.
        List<NameValuePair> params = new ArrayList<>(2);

        // Setting all the POST parameters
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("description", description));
        params.add(new BasicNameValuePair("reference_id", String.valueOf(referenceId)));
        params.add(new BasicNameValuePair("deleted", String.valueOf(deleted)));
        params.add(new BasicNameValuePair("local_timestamp", String.valueOf(localTimestamp)));

        try {
            // Url Encoding the POST parameters
            httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            // Adding headers
            httppost.addHeader("Application-Key", context.getString(R.string.web_service_application_key));
            httppost.addHeader("Authorization", Utility.getAccountApiKey(context));

            // Making the HTTP request via httpClient
            HttpResponse response = httpClient.execute(httppost);

            HttpEntity entity = response.getEntity();
            String jsonResponse = EntityUtils.toString(entity);

            JSONObject reader = new JSONObject(jsonResponse);

            Boolean error = reader.getBoolean("error");
            // "message" is unused afterwards but must still be present, since a missing key throws
            // and the method returns {"exception"}, even when the server reported success.
            String message = reader.getString("message");

            if (error) {
                return new String[]{"error"};
            }
            // getString coerces JSON numbers to text, so a numeric car_id of 7 is returned as "7".
            return new String[]{reader.getString("car_id"), reader.getString("row_version")};
        } catch (Exception e) {
            // Only the exception's toString is logged, with no stack trace, unlike the sync
            // methods.
            Log.e(LOG_TAG, "Error while creating car on the server: " + e);
            return new String[]{"exception"};
        }
    }


    /**
     * Sends a PUT for an existing server car and returns its new "row_version" as a string. Any
     * server-reported error becomes "no such id", whatever its actual cause, and any exception
     * becomes "exception".
     */
    @SuppressWarnings("SameParameterValue")
    public static String updateCar(Context context, long id, String name, String description, long referenceId,
                                   int deleted, long localTimestamp) {
        HttpClient httpClient = HttpClientBuilder.create().build();
        // The id is appended as a path segment: a base URL plus id 15 gives "<base>/15".
        String phpUrl = context.getString(R.string.web_service_cars_url_https) + "/" + String.valueOf(id);
        HttpPut httpput = new HttpPut(phpUrl);

        List<NameValuePair> params = new ArrayList<>(2);

        // Setting all the PUT parameters
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("description", description));
        params.add(new BasicNameValuePair("reference_id", String.valueOf(referenceId)));
        params.add(new BasicNameValuePair("deleted", String.valueOf(deleted)));
        params.add(new BasicNameValuePair("local_timestamp", String.valueOf(localTimestamp)));

        try {
            // Url Encoding the PUT parameters
            httpput.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            // Adding headers
            httpput.addHeader("Application-Key", context.getString(R.string.web_service_application_key));
            httpput.addHeader("Authorization", Utility.getAccountApiKey(context));

            // Making the HTTP request via httpClient
            HttpResponse response = httpClient.execute(httpput);

            HttpEntity entity = response.getEntity();
            String jsonResponse = EntityUtils.toString(entity);

            JSONObject reader = new JSONObject(jsonResponse);

            Boolean error = reader.getBoolean("error");

            if (error) {
                return "no such id";
            }
            // Unlike createCar, no "message" key is required here; only "error" and, on success,
            // "row_version" are read.
            return reader.getString("row_version");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while updating car on the server: " + e);
            return "exception";
        }
    }

    /**
     * Works the same way as getCarsToSync, but for trips: the row version comes from the trip
     * table, and the result is read from the "trips" key. It returns null on a server error or on
     * any exception.
     */
    public static JSONArray getTripsToSync(Context context) {
        MySQLiteHelper db = new MySQLiteHelper(context);

        HttpClient httpClient = HttpClientBuilder.create().build();
        String phpUrl = context.getString(R.string.web_service_trips_sync_url_https);
        HttpPost httppost = new HttpPost(phpUrl);
        // Left unassigned here; every path either assigns it in the try block or returns null
        // first.
        JSONArray trips;
        String rowVersion;
        // Syncing trips starting from the last synced trip row version in the local database
        rowVersion = String.valueOf(db.getLastSyncedTripRowVersion());

        try {
            List<NameValuePair> params = new ArrayList<>(2);

            // Adding the row version parameter
            params.add(new BasicNameValuePair("row_version", rowVersion));

            // Url Encoding the POST parameters
            httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            // Adding headers
            httppost.addHeader("Application-Key", context.getString(R.string.web_service_application_key));
            httppost.addHeader("Authorization", Utility.getAccountApiKey(context));

            // Making the POST request via httpClient
            HttpResponse response = httpClient.execute(httppost);

            HttpEntity entity = response.getEntity();
            String jsonResponse = EntityUtils.toString(entity);

            JSONObject reader = new JSONObject(jsonResponse);

            Boolean error = reader.getBoolean("error");
            // If the server reports an error, return null
            if (error) return null;

            trips = reader.getJSONArray("trips");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting trips to sync from HTTP post request:", e);
            return null;
        }

        return trips;
    }

    /**
     * Returns {trip_id, row_version}, {"error"} or {"exception"}, following the same rules as
     * createCar. Date and local timestamp are sent as long decimals, and the doubles use Java's
     * String.valueOf.
     */
    public static String[] createTrip(Context context, long date, long carReferenceId, double odometer,
                                      double distance, double fuel, double price, String comment,
                                      int deleted, long localTimestamp) {
        HttpClient httpClient = HttpClientBuilder.create().build();
        String phpUrl = context.getString(R.string.web_service_trips_url_https);
        HttpPost httppost = new HttpPost(phpUrl);

        List<NameValuePair> params = new ArrayList<>(2);

        // Setting all the POST parameters
        params.add(new BasicNameValuePair("date", String.valueOf(date)));
        params.add(new BasicNameValuePair("car_reference_id", String.valueOf(carReferenceId)));
        // Double formatting shows a trailing ".0" for whole values and switches to exponent form
        // for large ones: 40.0 becomes "40.0" and 12345678.0 becomes "1.2345678E7".
        params.add(new BasicNameValuePair("odometer", String.valueOf(odometer)));
        params.add(new BasicNameValuePair("distance", String.valueOf(distance)));
        params.add(new BasicNameValuePair("fuel", String.valueOf(fuel)));
        params.add(new BasicNameValuePair("price", String.valueOf(price)));
        params.add(new BasicNameValuePair("comment", comment));
        params.add(new BasicNameValuePair("deleted", String.valueOf(deleted)));
        params.add(new BasicNameValuePair("local_timestamp", String.valueOf(localTimestamp)));

        try {
            // Url Encoding the POST parameters
            httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            // Adding headers
            httppost.addHeader("Application-Key", context.getString(R.string.web_service_application_key));
            httppost.addHeader("Authorization", Utility.getAccountApiKey(context));

            // Making the HTTP POST request via httpClient
            HttpResponse response = httpClient.execute(httppost);

            HttpEntity entity = response.getEntity();
            String jsonResponse = EntityUtils.toString(entity);

            JSONObject reader = new JSONObject(jsonResponse);

            Boolean error = reader.getBoolean("error");
            // As in createCar, a missing "message" throws even on success and yields
            // {"exception"}.
            String message = reader.getString("message");

            if (error) {
                return new String[]{"error"};
            }
            return new String[]{reader.getString("trip_id"), reader.getString("row_version")};
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while creating trip on the server: " + e);
            return new String[]{"exception"};
        }
    }

    /**
     * Sends the same trip fields as createTrip as a PUT to the trip's id path. It returns the new
     * "row_version", "no such id" for any server-reported error, or "exception" on failure.
     */
    @SuppressWarnings("SameParameterValue")
    public static String updateTrip(Context context, long id, long date, long carReferenceId, double odometer,
                                    double distance, double fuel, double price, String comment,
                                    int deleted, long localTimestamp) {
        HttpClient httpClient = HttpClientBuilder.create().build();
        // For example, id 3 targets "<trips base>/3".
        String phpUrl = context.getString(R.string.web_service_trips_url_https) + "/" + String.valueOf(id);
        HttpPut httpput = new HttpPut(phpUrl);

        List<NameValuePair> params = new ArrayList<>(2);

        // Setting all the PUT parameters
        params.add(new BasicNameValuePair("date", String.valueOf(date)));
        params.add(new BasicNameValuePair("car_reference_id", String.valueOf(carReferenceId)));
        params.add(new BasicNameValuePair("odometer", String.valueOf(odometer)));
        params.add(new BasicNameValuePair("distance", String.valueOf(distance)));
        params.add(new BasicNameValuePair("fuel", String.valueOf(fuel)));
        params.add(new BasicNameValuePair("price", String.valueOf(price)));
        params.add(new BasicNameValuePair("comment", comment));
        params.add(new BasicNameValuePair("deleted", String.valueOf(deleted)));
        params.add(new BasicNameValuePair("local_timestamp", String.valueOf(localTimestamp)));

        try {
            // Url Encoding the PUT parameters
            httpput.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            // Adding headers
            httpput.addHeader("Application-Key", context.getString(R.string.web_service_application_key));
            httpput.addHeader("Authorization", Utility.getAccountApiKey(context));

            // Making the HTTP request via httpClient
            HttpResponse response = httpClient.execute(httpput);

            HttpEntity entity = response.getEntity();
            String jsonResponse = EntityUtils.toString(entity);

            JSONObject reader = new JSONObject(jsonResponse);

            Boolean error = reader.getBoolean("error");

            if (error) {
                return "no such id";
            }
            return reader.getString("row_version");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while updating trip on the server: " + e);
            return "exception";
        }
    }

    /**
     * Sends an empty POST to a fixed HTTPS address and ignores the response entirely. Only whether
     * execute throws matters, such as when TLS fails or there is no network, so a 404 or 500 reply
     * still counts as accepted.
     */
    private static boolean httpsAccepted() {
        HttpClient httpClient = HttpClientBuilder.create().build();
        String phpUrl = "https://fuel-web-service.example";
        HttpPost httppost = new HttpPost(phpUrl);

        // If an exception is thrown on HTTP POST to the above-mentioned URL,
        // it means that HTTPS connection was not accepted
        try {
            httpClient.execute(httppost);
        } catch (Exception e) {
            Log.i(LOG_TAG, "HTTPS connection was not accepted: " + e);
            return false;
        }
        return true;
    }
}
