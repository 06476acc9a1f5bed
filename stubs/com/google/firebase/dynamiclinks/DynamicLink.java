// Stand-in (not the real Firebase Dynamic Links, whose links need Google's link server): a dynamic link built
// from its parameters in Firebase's long-link form: <domain prefix>/?link=<deep link>&apn=..&st=.. (see Builder).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink {

    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Builder {
        private final Map<String, String> parameters = new LinkedHashMap<>();
        private String domainUriPrefix;

        Builder() {
        }

        public Builder setLink(Uri link) {
            parameters.put("link", link.toString());
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        /**
         * Only the long link's query parameters are copied in; its scheme, host and path are
         * dropped, so setDomainUriPrefix is still needed before building, whereas Firebase
         * shortens the long link as given.
         */
        public Builder setLongLink(Uri longLink) {
            for (String name : longLink.getQueryParameterNames()) {
                parameters.put(name, longLink.getQueryParameter(name));
            }
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            parameters.putAll(androidParameters.parameters);
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            parameters.putAll(iosParameters.parameters);
            return this;
        }

        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters googleAnalyticsParameters) {
            parameters.putAll(googleAnalyticsParameters.parameters);
            return this;
        }

        public Builder setItunesConnectAnalyticsParameters(ItunesConnectAnalyticsParameters itunesParameters) {
            parameters.putAll(itunesParameters.parameters);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            parameters.putAll(socialMetaTagParameters.parameters);
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (domainUriPrefix == null || !parameters.containsKey("link")) {
                throw new IllegalArgumentException("Dynamic link needs a domain URI prefix and a link.");
            }
            Uri.Builder uri = Uri.parse(domainUriPrefix).buildUpon().path("/");
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                uri.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
            return new DynamicLink(uri.build());
        }

        /**
         * With no link server to shorten it, the "short" link is the long link itself, and the preview link
         * is that link with d=1, as Firebase forms preview links.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            try {
                final Uri link = buildDynamicLink().getUri();
                return Tasks.forResult(new ShortDynamicLink() {
                    @Override
                    public Uri getShortLink() {
                        return link;
                    }

                    @Override
                    public Uri getPreviewLink() {
                        return link.buildUpon().appendQueryParameter("d", "1").build();
                    }
                });
            } catch (IllegalArgumentException e) {
                return Tasks.forException(e);
            }
        }

        /**
         * The suffix option is ignored, so both forms return the same unshortened link, whereas
         * Firebase picks a short or an unguessable suffix from it.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            return buildShortDynamicLink();
        }
    }

    /** Parameters of a link part; each Builder fills the query keys that Firebase uses. */
    abstract static class Parameters {
        final Map<String, String> parameters = new LinkedHashMap<>();

        Parameters(Map<String, String> parameters) {
            this.parameters.putAll(parameters);
        }
    }

    public static final class AndroidParameters extends Parameters {
        AndroidParameters(Map<String, String> parameters) {
            super(parameters);
        }

        public static final class Builder {
            private final Map<String, String> parameters = new LinkedHashMap<>();

            /**
             * No apn is set here, whereas Firebase's no-argument builder uses the calling app's
             * package name.
             */
            public Builder() {
            }

            public Builder(String packageName) {
                parameters.put("apn", packageName);
            }

            public Builder setMinimumVersion(int minimumVersion) {
                parameters.put("amv", String.valueOf(minimumVersion));
                return this;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                parameters.put("afl", fallbackUrl.toString());
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(parameters);
            }
        }
    }

    public static final class IosParameters extends Parameters {
        IosParameters(Map<String, String> parameters) {
            super(parameters);
        }

        public static final class Builder {
            private final Map<String, String> parameters = new LinkedHashMap<>();

            public Builder(String bundleId) {
                parameters.put("ibi", bundleId);
            }

            public Builder setAppStoreId(String appStoreId) {
                parameters.put("isi", appStoreId);
                return this;
            }

            public Builder setCustomScheme(String customScheme) {
                parameters.put("ius", customScheme);
                return this;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                parameters.put("ifl", fallbackUrl.toString());
                return this;
            }

            public Builder setIpadBundleId(String ipadBundleId) {
                parameters.put("ipbi", ipadBundleId);
                return this;
            }

            public Builder setMinimumVersion(String minimumVersion) {
                parameters.put("imv", minimumVersion);
                return this;
            }

            public IosParameters build() {
                return new IosParameters(parameters);
            }
        }
    }

    public static final class GoogleAnalyticsParameters extends Parameters {
        GoogleAnalyticsParameters(Map<String, String> parameters) {
            super(parameters);
        }

        public static final class Builder {
            private final Map<String, String> parameters = new LinkedHashMap<>();

            public Builder() {
            }

            public Builder(String source, String medium, String campaign) {
                setSource(source).setMedium(medium).setCampaign(campaign);
            }

            public Builder setSource(String source) {
                parameters.put("utm_source", source);
                return this;
            }

            public Builder setMedium(String medium) {
                parameters.put("utm_medium", medium);
                return this;
            }

            public Builder setCampaign(String campaign) {
                parameters.put("utm_campaign", campaign);
                return this;
            }

            public Builder setTerm(String term) {
                parameters.put("utm_term", term);
                return this;
            }

            public Builder setContent(String content) {
                parameters.put("utm_content", content);
                return this;
            }

            public GoogleAnalyticsParameters build() {
                return new GoogleAnalyticsParameters(parameters);
            }
        }
    }

    public static final class ItunesConnectAnalyticsParameters extends Parameters {
        ItunesConnectAnalyticsParameters(Map<String, String> parameters) {
            super(parameters);
        }

        public static final class Builder {
            private final Map<String, String> parameters = new LinkedHashMap<>();

            public Builder setProviderToken(String providerToken) {
                parameters.put("pt", providerToken);
                return this;
            }

            public Builder setAffiliateToken(String affiliateToken) {
                parameters.put("at", affiliateToken);
                return this;
            }

            public Builder setCampaignToken(String campaignToken) {
                parameters.put("ct", campaignToken);
                return this;
            }

            public ItunesConnectAnalyticsParameters build() {
                return new ItunesConnectAnalyticsParameters(parameters);
            }
        }
    }

    public static final class SocialMetaTagParameters extends Parameters {
        SocialMetaTagParameters(Map<String, String> parameters) {
            super(parameters);
        }

        public static final class Builder {
            private final Map<String, String> parameters = new LinkedHashMap<>();

            public Builder setTitle(String title) {
                parameters.put("st", title);
                return this;
            }

            public Builder setDescription(String description) {
                parameters.put("sd", description);
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                parameters.put("si", imageUrl.toString());
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(parameters);
            }
        }
    }
}
