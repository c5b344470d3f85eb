/*
 * Collects static configuration pieces: a rate limiter that grants every request, a license
 * facility that reports everything as licensed, and typed ConfigProperty definitions that bind
 * each platform facility type to a named lookup key. The class has no instances, and callers read
 * the public static fields directly.
 */
package com.garsavio.ob.ocsipra;

import com.garsavio.rhino.facilities.clusterstate.ClusterStateChangeFacility;
import com.garsavio.rhino.facilities.message.MessageFacility;
import com.garsavio.rhino.facilities.replicatedstorage.ReplicatedStorageFacility;
import com.garsavio.rhino.license.LicenseFacility;
import com.garsavio.rhino.limiting.RateLimiterEndpoint;
import com.garsavio.rhino.monitoring.stats.ResourceAdaptorStatsManager;

import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Set;

public class Facilities {
    
    private Facilities() {
        // prevent instantiation
    }   

    /**
     * A {@link RateLimiterEndpoint} that never limits.
     */
    public static final RateLimiterEndpoint permissiveRateLimiter = new RateLimiterEndpoint() {

        // Every request for units succeeds and the force variants do nothing, so no usage is
        // counted or refused.
        public boolean useUnit() {
            return true;
        }

        public boolean useUnits(int numUnits) {
            return true;
        }

        public void forceUseUnit() {
        }

        public void forceUseUnits(int numUnits) {
        }
    };

    /**
     * A permissive {@link LicenseFacility} instance that always permits all features and uses no units.
     */
    public static LicenseFacility permissiveLicense = new LicenseFacility() {

        @Deprecated
        @Override
        public String getSchema() {
            // Returns null rather than a schema.
            return null;
        }

        @Override
        public boolean isLicensed(String id) {
            // Every id is reported as licensed, since the argument is never looked at.
            return true;
        }
        
        @Override
        public boolean a(String id, String count) {
            return true;
        }

        @Override
        public boolean isAccounted(String id) {
            return true;
        }

        // Using a unit records nothing.
        @Override
        public void useOneUnit(String id) {
        }

        public Set<Certificate> a() {
            return Collections.emptySet();
        }
    };
        
    /**
     * Unlike the fields below, this is a bare ConfigType with a default and no lookup name.
     */
    @SuppressWarnings("unused")
    public static final ConfigType<RateLimiterEndpoint> rateLimiterEndpoint =
        ConfigType.ofClass(RateLimiterEndpoint.class).withDefault(Facilities.permissiveRateLimiter);
    
    public static final ConfigProperty<Integer> nodeId = ConfigProperty.NODE_ID;
    
    /**
     * The only named facility property here that is given a default, permissiveLicense.
     */
    public static final ConfigProperty<LicenseFacility> licenseFacility =
        ConfigType.ofClass(LicenseFacility.class).withDefault(Facilities.permissiveLicense)
            .named("slee-vendor:com.garsavio.rhino.facilities.license");

    /**
     * These four properties have no default and differ only in their type and lookup name.
     */
    public static final ConfigProperty<ResourceAdaptorStatsManager> resourceAdaptorStats =
        ConfigType.ofClass(ResourceAdaptorStatsManager.class)
            .named("slee-vendor:com.garsavio.rhino.facilities.resource_adaptor_stats");

    public static final ConfigProperty<ClusterStateChangeFacility> clusterStateChange =
        ConfigType.ofClass(ClusterStateChangeFacility.class)
            .named("slee-vendor:com.garsavio.rhino.facilities.cluster_state_change");

    public static final ConfigProperty<ReplicatedStorageFacility> replicatedStorage =
        ConfigType.ofClass(ReplicatedStorageFacility.class)
            .named("slee-vendor:com.garsavio.rhino.facilities.replicated_storage");

    public static final ConfigProperty<MessageFacility> message =
        ConfigType.ofClass(MessageFacility.class)
            .named("slee-vendor:com.garsavio.rhino.facilities.message");

}
