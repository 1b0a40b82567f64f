/*
 * Keys for Intent extras passed between the app's components, each under the
 * net.tornerel.roadrunner prefix so that they stay distinct from other apps' extras. Declaring
 * them as interface constants lets any class refer to them without an instance.
 */
package net.tornerel.roadrunner.shared;

public interface Extras {
    String EXTRA_CALLBACK = "net.tornerel.roadrunner.callback";
    String EXTRA_PROVIDER_PACKAGE = "net.tornerel.roadrunner.provider_package";
    String EXTRA_PROVIDER_STATE = "net.tornerel.roadrunner.provider_state";
    String EXTRA_PROFILE_DESCRIPTION = "net.tornerel.roadrunner.profile_description";
    String EXTRA_PROFILE_DESCRIPTIONS = "net.tornerel.roadrunner.profile_descriptions";
    String EXTRA_UNSUBMITTED_LOG_LUID = "net.tornerel.roadrunner.unsubmitted_log_luid";
    String EXTRA_CACHE_CODE = "net.tornerel.roadrunner.cache_code";
    String EXTRA_PENDING_INTENT = "net.tornerel.roadrunner.pending_intent";
    String EXTRA_PENDING_RESULT = "net.tornerel.roadrunner.pending_result";
    String EXTRA_NEXT_RETRY = "net.tornerel.roadrunner.next_retry";
    String EXTRA_PROFILE_UUID = "net.tornerel.roadrunner.profile_uuid";
}
