package unnamed;

/**
 * Команда BuildManager, вызываемая из Builder
 */
public interface BMCommand {

	void run();
}
