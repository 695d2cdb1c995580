package de.mirorix.routing;

/**
 * Network the router uses; activities on foot use {@link #Hiking}.
 */
public enum RoutingMode {
    Hiking("hiking"),
    Cycling("cycling"),
    LongDistanceCycling("longDistanceCycling"),
    MTB("mountainbiking"),
    Racingbike("racingbike"),
    Transalp("transalp"),
    LiftsAndPists("liftsAndPists");

    private final String apiName;

    RoutingMode(String apiName) {
        this.apiName = apiName;
    }

    public String getApiName() {
        return apiName;
    }
}
