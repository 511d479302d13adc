/**
 * Declares calls to set the input field, open or update text, get views, and dispose.
 */
public interface DisplayHost {


	public void setModel(TextInput field);
	public ScrollList getUserList();


	public boolean open(String text, boolean record, boolean isClick);
	public boolean update(String command, boolean record, boolean isClick);


	public ChartPanel getOutputView();
	public void dispose();
}
