/*
 * Key names of the URL settings in the plugin's properties file: help, SDK, API, developer portal,
 * feature, page, control, script and practice pages with their labels, guide and standards links,
 * and the help center. Every key is lowercase and ends in "_url", and each is meant to be passed
 * to CustomDevportalPluginProperty.get.
 */
package kd.bos.custom.config;

public interface PropertyKeyConstants {

    String HELP_URL = "help_url";

    String SDK_URL = "sdk_url";

    String API_URL = "api_url";

    String DEVPORTAL_URL = "devportal_url";

    String FEATURE_LABEL_URL = "featurelabel_url";

    String FEATURE_URL = "feature_url";

    String DEV_LABEL_URL = "devlabel_url";

    String DEV_PAGE_URL = "devpage_url";

    String CONTROL_LABEL_URL = "controllabel_url";

    String DEV_CONTROL_URL = "devcontrol_url";

    String DEV_SCRIPT_URL = "devscript_url";

    String SCRIPT_LABEL_URL = "scriptlabel_url";

    String PRACTICE_URL = "practice_url";

    String PRACTICE_LABEL_URL = "practicelabel_url";

    String GUIDE_MORE_URL = "guidemore_url";

    String DEV_STANDARDS_URL = "devstandards_url";

    String MULLANG_STANDARDS_URL = "mullangstandards_url";

    String DESIGN_STANDARDS_URL = "designstandards_url";

    String STANDARDS_MORE_URL = "standardsmore_url";

    String HELPCENTER_URL = "helpcenter_url";

}
