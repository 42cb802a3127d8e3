// Stand-in for the platform's lifecycle service, started and stopped by the host.
package kd.bos.framework.lifecycle;

public interface Service {

	String getName();

	boolean isStarted();

	void start();

	void stop();
}
