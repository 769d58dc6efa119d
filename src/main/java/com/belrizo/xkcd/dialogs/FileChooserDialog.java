package com.belrizo.xkcd.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FileChooserDialog {

	private final Context c;
	private String stdFileName;
	private final AlertDialog.Builder dialogBuilder;
	private OnFileChosenListener fileChosenListener;
	private OnCancelledListener cancelledListener;
	
	public interface OnFileChosenListener {
	    public void onFileChosen(String chosenFile);
	}
	public interface OnCancelledListener {
	    public void onCancelled();
	}
	
	public FileChooserDialog(final Context context, final String startDirectory) {
		this(context, startDirectory, null);
	}
	
	public FileChooserDialog(final Context context, final String startDirectory, 
			final String suggestedFileName) {
		c = context;
		stdFileName = suggestedFileName;
		final String currentDirectory;
		if (startDirectory.charAt(startDirectory.length()-1)!='/') 
			currentDirectory = startDirectory + "/";
		else currentDirectory = startDirectory;
		
		final List<String> files;
		if (stdFileName == null) // directory chooser
			files = getDirectoryList(startDirectory);
		else // file chooser
			files = getFileList(startDirectory);
		files.add(0,"..");
		final String[] filenames = files.toArray(new String[0]);
		
		dialogBuilder = new AlertDialog.Builder(c);
		dialogBuilder.setTitle(currentDirectory.length()>32 ? "…"+currentDirectory.substring(currentDirectory.length()-31) : currentDirectory);
		dialogBuilder.setIcon(android.R.drawable.ic_menu_save);
		
		dialogBuilder.setItems(filenames, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int item) {
				final String chosenDir;
				if (item == 0) chosenDir = currentDirectory.replaceAll("/[^/]+/$", "/");
				else chosenDir = currentDirectory + filenames[item];
				if (new File(chosenDir).isDirectory())
					showNextDirectoryDialog(chosenDir);
				else {
					stdFileName = filenames[item];
					new FileNameSpecifier(currentDirectory);
				}
				dialog.dismiss();
			}
		});
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (cancelledListener != null) cancelledListener.onCancelled();
			}
		});
		dialogBuilder.setPositiveButton(
				"Choose current directory", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						if (stdFileName != null) {
							new FileNameSpecifier(currentDirectory);
						}
						else if(fileChosenListener !=null)
					    	fileChosenListener.onFileChosen(currentDirectory);
						dialog.dismiss();
					}
				});
		dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		});
	}

	public void setOnFileChosenListener(OnFileChosenListener listener) {
		fileChosenListener = listener;
	}
	
	public void setOnCancelledListener(OnCancelledListener listener) {
		cancelledListener = listener;
	}
	
	public void show() {
		dialogBuilder.create().show();
	}
	
	private List<String> getDirectoryList(final String directory) {
		final File dir = new File(directory);
		final List<String> list = new LinkedList<String>();
		final File[] dirList = dir.listFiles();
		if (dirList != null) {
			for (final File file : dirList) {
				if (file.isDirectory()) list.add(file.getName());
			}
			Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
			return list;
		}
		else return list;
	}
	
	private List<String> getFileList(final String directory) {
		final File dir = new File(directory);
		final List<String> dirs = new LinkedList<String>();
		final List<String> files = new LinkedList<String>();
		final File[] dirList = dir.listFiles();
		if (dirList != null) {
			for (final File file : dirList) {
				if (file.isDirectory()) dirs.add(file.getName());
			}
			Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
			for (final File file : dirList) {
				if (file.isFile()) files.add(file.getName());
			}
			Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
			dirs.addAll(files);
			return dirs;
		}
		else return dirs;
	}
	  
	  
	private void showNextDirectoryDialog(final String directory) {
		FileChooserDialog chooserDialog = new FileChooserDialog(c, directory, stdFileName);
		chooserDialog.setOnFileChosenListener(fileChosenListener);
		chooserDialog.setOnCancelledListener(cancelledListener);
		chooserDialog.show();
	}
	
	private class FileNameSpecifier  {
		
		AlertDialog.Builder nameDialogBuilder = new AlertDialog.Builder(c);
		
		private FileNameSpecifier(final String currentDirectory) {
			String s = currentDirectory.length()>32 ? "…"+currentDirectory.substring(currentDirectory.length()-31) : currentDirectory;
			nameDialogBuilder.setTitle(s);
			nameDialogBuilder.setIcon(android.R.drawable.ic_menu_save);
			final EditText input = new EditText(c);
			input.setSingleLine(true);
			input.setText(stdFileName);
			nameDialogBuilder.setView(input);
			nameDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String fileName = input.getText().toString();
					
					// validate file name/path
					boolean valid = true;
					Toast errToast;
					if (fileName.trim().length()==0 || fileName.endsWith(".")) 
						valid = false;
					if (valid && fileName.indexOf('/') >=0) 
						valid = false;
					if (valid && fileName.indexOf('\u0000') >=0) 
						valid = false;
					if (valid && fileName.indexOf('\\') >=0) 
						valid = false;
					if (valid && fileName.indexOf('*') >=0) 
						valid = false;
					// if validation failed, the name is asked for again (this dialog closes anyway)
					if (!valid) {
						errToast = Toast.makeText(c, "Invalid File Name", Toast.LENGTH_LONG);
						errToast.setGravity(Gravity.CENTER, 0, 0);
						errToast.show();
						stdFileName = fileName;
						new FileNameSpecifier(currentDirectory);
						return;
					}
					
					if (fileChosenListener != null) 
						fileChosenListener.onFileChosen(currentDirectory + fileName);
					dialog.dismiss();
				}
			});
			nameDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.cancel();
				}
			});
			nameDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (cancelledListener != null) cancelledListener.onCancelled();
				}
			});
			nameDialogBuilder.create().show();
		}
		
	}
	
}
