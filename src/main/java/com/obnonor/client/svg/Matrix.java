/*
 * Keeps a 3x3 row-major affine matrix with translation in column 2. scale and translate each fill
 * the shared static scratch matrix and right-multiply it in, so the newest operation applies to
 * points first. For example, translate(5,0) then scale(2,2) maps x=1 to 1*2+5=7.
 */
package com.obnonor.client.svg;

public class Matrix
{
	protected float[][] cells;
	public static Matrix scratch = new Matrix();
	
	public Matrix()
	{
		cells = new float[3][3];
		setIdentity();
	}
	
	public void scale(float xFactor, float yFactor)
	{
		// scratch is static and shared, so locking it stops another caller overwriting it before
		// concatenate reads it.
		synchronized(scratch)
		{	
			scratch.setIdentity();
			scratch.cells[0][0] = xFactor;
			scratch.cells[1][1] = yFactor;
			
			concatenate(scratch);
		}
	}
	
	public void translate(float p_x, float p_y)
	{
		synchronized(scratch)
		{	
			scratch.setIdentity();
			scratch.cells[0][2] = p_x;
			scratch.cells[1][2] = p_y;
			
			concatenate(scratch);
		}
	}
	
	public void concatenate(Matrix p_input)
	{
		Matrix l_result = new Matrix();
		// The constructor starts with identity, so the diagonal is zeroed so every sum starts at
		// 0.
		l_result.cells[0][0] = l_result.cells[1][1] = l_result.cells[2][2] = 0.0f;
		
		for(int i = 0; i < 3; i++)
		{
		    for(int j = 0; j < 3; j++)
		    {
		        for(int k =0; k < 3; k++)
		        {
		            l_result.cells[i][j] += cells[i][k] * p_input.cells[k][j];
		        }
		    }
		}
		
		// The product is buffered and copied afterwards because writing cells in place would
		// change entries the loop still reads.
		for (int i=0; i<3; i++)
		{
			for(int j=0; j<3;j++)
				 cells[i][j] = l_result.cells[i][j];
		}
	}
	
	public void setIdentity()
	{
		for (int p=0; p<3; p++)
		{
			for(int q=0; q<3; q++)
			{
				if (p==q)
					cells[p][q] = 1.0f;
				else
					cells[p][q] = 0.0f;
			}
		}
	}
	
	public int transformX(int p_x)
	{
		// The cast truncates toward zero.
		return (int)((p_x * cells[0][0]) + cells[0][2]);
	}
	
	public int transformY(int p_y)
	{
		return (int)((p_y * cells[1][1]) + cells[1][2]);
	}
	
	public Matrix copy()
	{
		Matrix copy = new Matrix();
		for(int i=0; i<3; i++)
			for(int j=0; j<3; j++)
				copy.cells[i][j] = cells[i][j];
		return copy;
	}
	
	public float getScaleX()
	{
		return cells[0][0];
	}
	
	public float getScaleY()
	{
		return cells[1][1];
	}
	
}
