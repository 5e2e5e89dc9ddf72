package com.tordafen.lp7creator.application.ui.original.renderer;

import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;

//=============================================================================
// interface LP7Form
//=============================================================================
public interface LP7Form
{
	//-------------------------------------------------------------------------
	// setDecorator()
	//-------------------------------------------------------------------------
	void setDecorator(LP7PropertyDecorator decorator);

	//-------------------------------------------------------------------------
	// setSelected()
	//-------------------------------------------------------------------------
	void setSelected(boolean value);

	//-------------------------------------------------------------------------
	// hasFocus()
	//-------------------------------------------------------------------------
	void hasFocus(boolean value);
}
