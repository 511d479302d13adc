public interface DisplayHost {


	public void setModel(TextInput model);
	public ScrollList getController();


	public boolean open(String enclosureInfo, boolean fromCmdLine, boolean isPlayer);
	public boolean update(String status, boolean clear, boolean above);


	public ChartPanel getColorScheme();
	public void dispose();
}
