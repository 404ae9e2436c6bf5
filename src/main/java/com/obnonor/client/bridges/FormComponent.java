package com.obnonor.client.bridges;

/**
 * Interface for components that may supply form values.
 */
public interface FormComponent {
   /**
    * Returns the values this component contributes when a form is submitted.
    */
   String[] getFormValues();
}
