/*
 * Parses a group size query into an SDK request. The required, non-empty resourceRootUrl is
 * normalized and then used to derive both the remote load path and the metadata URLs, while
 * groupNames is optional.
 */
package com.rendario.galabasesdk.base.addressables;

import com.rendario.addressables.metadata.RemoteGroupSizeQueryRequest;
import com.rendario.addressables.metadata.RemoteMetadataUrls;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AddressablesGroupSizeQueryPayload {
    final RemoteGroupSizeQueryRequest request;

    static AddressablesGroupSizeQueryPayload parse(JSONObject json)
            throws JSONException {
        String resourceRoot = AddressablesStartRequestPayload.normalizeResourceRoot(
                requiredString(json, "resourceRootUrl"));
        JSONArray rawNames = null;
        // An absent or null groupNames gives an empty list. Any non-array value, such as a plain
        // string, is rejected as JSONException, which the controller answers with 1001.
        if (json.has("groupNames") && !json.isNull("groupNames")) {
            Object value = json.get("groupNames");
            if (!(value instanceof JSONArray)) {
                throw new JSONException("字段必须是数组：groupNames");
            }
            rawNames = (JSONArray) value;
        }
        List<String> groupNames = new ArrayList<>();
        if (rawNames != null) {
            for (int index = 0; index < rawNames.length(); index++) {
                groupNames.add(rawNames.getString(index));
            }
        }
        return new AddressablesGroupSizeQueryPayload(new RemoteGroupSizeQueryRequest(
                AddressablesStartRequestPayload.deriveRemoteLoadPath(resourceRoot),
                RemoteMetadataUrls.fromRoot(resourceRoot),
                groupNames
        ));
    }

    private AddressablesGroupSizeQueryPayload(RemoteGroupSizeQueryRequest request) {
        this.request = request;
    }

    /**
     * Missing, null and empty values all throw JSONException.
     */
    private static String requiredString(JSONObject json, String fieldName)
            throws JSONException {
        if (!json.has(fieldName) || json.isNull(fieldName)) {
            throw new JSONException("缺少字段：" + fieldName);
        }
        String value = json.getString(fieldName);
        if (value.isEmpty()) {
            throw new JSONException("字段不能为空：" + fieldName);
        }
        return value;
    }

}
