public class JIPP{
	/**
	 * Entry point that passes all arguments unchanged to Main.main.
	 */
	public static void main(String[] args){
		Main.main(args);
	}
}
