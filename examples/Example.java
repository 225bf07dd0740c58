import com.valvidex.GlideClient;
import com.valvidex.Types;
import com.valvidex.services.NumberVerifyClient;
import com.valvidex.services.SimSwapClient;
import com.valvidex.services.TelcoFinderClient;
import com.valvidex.session.PerRequestStrategy;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * The SDK as a caller uses it, against the stand-in server (stubs/) or any server at the address
 * given as the first argument.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // This default matches StandInServer.main, which listens on 8080 when given no port and
        // accepts demo-client and demo-secret, the credentials set below, when given fewer than
        // three arguments.
        String baseUrl = args.length > 0 ? args[0] : "http://localhost:8080";
        String phoneNumber = "+14155552671";

        Types.GlideSdkSettings settings = new Types.GlideSdkSettings();
        settings.setClientId("demo-client");
        settings.setClientSecret("demo-secret");
        // Both URLs point at one server because StandInServer answers the auth paths and the API
        // paths alike. getInternal() returns the settings' own InternalSettings object, so these
        // setters change the settings themselves.
        settings.getInternal().setAuthBaseUrl(baseUrl);
        settings.getInternal().setApiBaseUrl(baseUrl);
        GlideClient glide = new GlideClient(settings);

        // Telco finder, with a session from the strategy for each call.
        TelcoFinderClient telcoFinder = new TelcoFinderClient(settings, true, new PerRequestStrategy(glide));
        TelcoFinderClient.TelcoFinderSearchResponse lookup = telcoFinder.lookupNumber(phoneNumber, null);
        // StandInServer's search reply always holds exactly one link, with its own address as the
        // issuer, so links.get(0) exists when run against it.
        System.out.println("Operator of " + lookup.subject + ": " + lookup.properties.operatorId
            + " (" + lookup.links.get(0).rel + " " + lookup.links.get(0).href + ")");
        System.out.println("Network id: " + telcoFinder.networkIdForNumber(phoneNumber, null).networkId);

        // Number verification: the user's browser opens the link and comes back with a code.
        NumberVerifyClient numberVerify = new NumberVerifyClient(settings);
        String authUrl = numberVerify.getAuthUrl(new NumberVerifyClient.NumberVerifyAuthUrlInput(phoneNumber, true));
        // This works because StandInServer answers /oauth2/auth with the bare code as text when
        // the query has dev_print=true. Otherwise it replies 302 with an empty body, and this
        // HttpClient, whose default is not to follow redirects, would return that empty body as
        // the code.
        String code = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(authUrl)).build(),
            HttpResponse.BodyHandlers.ofString()).body();
        NumberVerifyClient.NumberVerifyUserClient user =
            numberVerify.forUser(new NumberVerifyClient.NumberVerifyClientForParams(code, phoneNumber));
        System.out.println("Number verified: " + user.verifyNumber(null, null).devicePhoneNumberVerified
            + " (operator " + user.getOperator() + ")");

        // SIM swap, by the backchannel flow.
        SimSwapClient.SimSwapUserClient simSwap = new SimSwapClient(settings)
            .forUser(new Types.UserIdentifier.PhoneIdentifier(phoneNumber));
        SimSwapClient.SimSwapUserClient.SimSwapCheckParams check = new SimSwapClient.SimSwapUserClient.SimSwapCheckParams();
        // The value is in hours. StandInServer reports swapped when the last SIM change lies
        // within this many hours of now, and looks back 240 hours when the request carries no
        // maxAge.
        check.maxAge = 24;
        System.out.println("SIM swapped in the last 24 h: " + simSwap.check(check, null).swapped);
        System.out.println("Last SIM change: " + simSwap.retrieveDate(
            new SimSwapClient.SimSwapUserClient.SimSwapRetrieveDateParams(), null).latestSimChange);
    }
}
