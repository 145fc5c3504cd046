package jp.ne.obbelor.iab;

/**
 * Receives the backend's status code and body from IabManager.connectToBackend. The value returned
 * there is 1 when this returns true, 0 when false.
 */
public interface IabResponse {
	boolean response(int responseCode, String responseString) throws Exception;
}
