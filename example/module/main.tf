variable "name" {}

resource "terraform_data" "app" {
  input = var.name

  # Records the region that destroy runs in, in the Terraform folder.
  provisioner "local-exec" {
    when    = destroy
    command = "echo \"$AWS_DEFAULT_REGION\" > destroy_region"
  }
}

output "name" {
  value = var.name
}
