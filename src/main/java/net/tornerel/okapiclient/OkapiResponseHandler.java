/*
 * Turns an HTTP response from OKAPI into either the body string or a typed error. A 200 returns
 * the body. A 4xx status has its JSON body parsed as an error object whose reason_stack picks the
 * exception class, falling back to a broader class whenever a field is missing. Any other status
 * raises ClientProtocolException. Because handleResponse may only throw IOException, each 4xx
 * exception leaves wrapped in Okapi4xxExceptionWrapper for the client to unwrap.
 */
package net.tornerel.okapiclient;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OkapiResponseHandler implements ResponseHandler<String> {

    @Override
    public String handleResponse(HttpResponse response) throws IOException {
        int status = response.getStatusLine().getStatusCode();

        HttpEntity entity = response.getEntity();
        // The body is read before the status check so that the success path, the error parsing and
        // the unsupported-status message can all use it; a missing entity counts as an empty body.
        String result = (entity == null) ? "" : EntityUtils.toString(entity);

        //Okapi should respond with 200 or 4xx
        if (status == 200) {
            return result;
        } else if ((status > 399) && (status < 500)) {
            //Meant as a non-IOException, but we're inside the implementation of
            // ResponseHandler, so we are not allowed to throw it classically.
            //We "wrap" it into an IOException.
            Okapi4xxException e;

            final JSONObject error_obj;
            final String developer_message;
            final JSONArray reason_stack;
            final String reason;
            try {
                // Expected shape: an "error" object holding "developer_message", "reason_stack"
                // and, for some reasons, extra fields. A body that is not such JSON ends in the
                // catch below.
                error_obj = new JSONObject(result).getJSONObject("error");
                developer_message = error_obj.getString("developer_message");
                //If we reach this point, then it means that at the very least, we have a
                // "developer_message"
                reason_stack = error_obj.getJSONArray("reason_stack");
                // Only the first reason picks the family; getString(0) also throws on an empty
                // stack, which lands in the same fallback.
                reason = reason_stack.getString(0);
            } catch (JSONException jexc) {
                //The bare minimum (the top level reason) is missing!
                e = new BadRequestException(result);
                // The raw body becomes the message here, since developer_message may not have been
                // parsed.
                throw new Okapi4xxExceptionWrapper(e);
            }

            if (reason.equals("bad_request")) {
                // A one-element stack such as ["bad_request"] gives the plain class; a longer
                // stack is refined by its second element.
                if (reason_stack.length() == 1) {
                    e = new BadRequestException(developer_message);
                } else {
                    final String reason_2;
                    try {
                        reason_2 = reason_stack.getString(1);
                    } catch (JSONException jexc) {
                        e = new BadRequestException(developer_message);
                        throw new Okapi4xxExceptionWrapper(e);
                    }

                    // Example: reason_stack ["bad_request", "invalid_parameter"] with both
                    // "parameter" and "whats_wrong_about_it" present yields InvalidOkapiParameter;
                    // if either field is missing, a plain BadRequestException is thrown instead.
                    if (reason_2.equals("invalid_parameter")) {
                        final String parameter_name;
                        final String whats_wrong_about_it;
                        try {
                            parameter_name = error_obj.getString("parameter");
                            whats_wrong_about_it = error_obj.getString("whats_wrong_about_it");
                        } catch (JSONException jexc) {
                            e = new BadRequestException(developer_message);
                            throw new Okapi4xxExceptionWrapper(e);
                        }

                        e = new InvalidOkapiParameter(developer_message, parameter_name, whats_wrong_about_it);
                    } else {
                        e = new BadRequestException(developer_message);
                    }
                }
            } else if (reason.equals("invalid_oauth_request")) {
                if (reason_stack.length() == 1) {
                    e = new InvalidOAuthRequestException(developer_message);
                } else {
                    final String reason_2;
                    try {
                        reason_2 = reason_stack.getString(1);
                    } catch (JSONException jexc) {
                        e = new InvalidOAuthRequestException(developer_message);
                        throw new Okapi4xxExceptionWrapper(e);
                    }

                    if (reason_2.equals("invalid_token")) {
                        e = new InvalidOAuthTokenException(developer_message);
                    } else if (reason_2.equals("invalid_timestamp")) {

                        int difference;
                        try {
                            // Without an integer "difference", the error degrades to
                            // InvalidOAuthRequestException, which OkapiClient does not catch, so
                            // no corrected retry happens.
                            difference = error_obj.getInt("difference");
                        } catch (JSONException jexc) {
                            e = new InvalidOAuthRequestException(developer_message);
                            throw new Okapi4xxExceptionWrapper(e);
                        }

                        e = new InvalidOAuthTimestampException(developer_message, difference);
                    } else {
                        e = new InvalidOAuthRequestException(developer_message);
                    }
                }
            } else {
                // An unrecognised top reason is reported as a bad request carrying OKAPI's
                // message.
                e = new BadRequestException(developer_message);
            }
            //End of the IOException wrapping procedure
            throw new Okapi4xxExceptionWrapper(e);
        } else {
            // Statuses outside 200 and 400–499, including other 2xx codes and 5xx, surface as
            // ClientProtocolException, which is an IOException rather than an Okapi4xxException.
            throw new ClientProtocolException("Received unsupported HTTP status code " + status + ". The body was: " + result);
        }
    }
}
