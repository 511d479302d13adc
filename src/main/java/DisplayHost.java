public interface DisplayHost {


	public void setModel(TextInput field);
	public ScrollList getController();


	public boolean open(String text, boolean record, boolean isClick);
	public boolean update(String command, boolean record, boolean isClick);


	public ChartPanel getColorScheme();
	public void dispose();
}
